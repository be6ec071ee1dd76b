// Stands for the RxPermissions library: asks Android for permissions and emits whether all were granted.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Takes only an activity, unlike the library, which also accepts a Fragment. Each request gets its
 * own code, at most 255, and emits one Boolean, which is true at once if nothing is missing.
 */
class RxPermissions(private val activity: FragmentActivity) {

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) Observable.just(true) else fragment().ask(missing.toTypedArray())
    }

    private fun fragment(): RxPermissionsFragment {
        val fm = activity.supportFragmentManager
        (fm.findFragmentByTag(TAG) as? RxPermissionsFragment)?.let { return it }
        val f = RxPermissionsFragment()
        fm.beginTransaction().add(f, TAG).commitNowAllowingStateLoss()
        return f
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}

/** Headless fragment that receives the answers to the requests it makes. */
class RxPermissionsFragment : Fragment() {
    private val pending = mutableMapOf<Int, PublishSubject<Boolean>>()
    private var nextCode = 1

    internal fun ask(permissions: Array<String>): Observable<Boolean> {
        val code = nextCode++ and 0xff
        val answer = PublishSubject.create<Boolean>()
        pending[code] = answer
        requestPermissions(permissions, code)
        return answer.take(1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        pending.remove(requestCode)?.onNext(
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        )
    }
}
