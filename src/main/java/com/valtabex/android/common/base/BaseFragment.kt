/*
 * Base fragment that ties background work to its lifecycle: Rx subscriptions go into
 * mCompositeDisposable through addDisposable, and coroutine jobs go into jobList through addJob or
 * dismissLoading. onDestroy then disposes and cancels all of them and unregisters from EventBus.
 * Subclasses also get helpers for status bar styling, progress dialogs, logging, starting
 * CommonService and key-value caching through SPUtils. Most helpers need the fragment attached to
 * an activity.
 */
package com.valtabex.android.common.base

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.valtabex.android.common.service.CommonService
import com.valtabex.android.common.utils.AndroidBottomSoftBar
import com.valtabex.android.common.utils.SPUtils
import com.valtabex.android.common.utils.SystemBarHelper
import com.maning.mndialoglibrary.MProgressDialog
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import me.jessyan.autosize.AutoSize
import org.greenrobot.eventbus.EventBus

/**
 * Fragment基类, 管理事件注册、订阅和协程任务的添加和停止
 */
open class BaseFragment : Fragment() {

    /**
     * onDestroy uses clear() rather than dispose(), so this composite stays usable and disposables
     * added later are still tracked.
     */
    protected var mCompositeDisposable = CompositeDisposable()
    /**
     * Jobs are only added, never removed, so finished jobs stay listed until onDestroy cancels
     * every entry.
     */
    private val jobList = mutableListOf<Job>()

    /**
     * Throws NullPointerException while the fragment is detached, because context is null then.
     */
    protected val applicationContext: Context
        get() = context!!.applicationContext

    /**
     * JvmName is needed because the property getter already compiles to getApplicationContext(),
     * which would clash with this method's JVM signature.
     */
    @JvmName("applicationContextOf")
    protected fun getApplicationContext() = applicationContext

    /** Support library 28 has no Fragment.requireView(). */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")

    override fun onResume() {
        super.onResume()
        // AutoSize density is global, so it is reapplied on every resume in case another screen
        // changed it; this needs an attached activity.
        AutoSize.autoConvertDensityOfGlobal(activity!!)
    }

    protected fun setStatusBar(view: View) {
        SystemBarHelper.immersiveStatusBar(activity!!, 0f)
        SystemBarHelper.setHeightAndPadding(activity, view)
        SystemBarHelper.setStatusBarDarkMode(activity!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing pending subscriptions here keeps their callbacks from reaching a destroyed
        // fragment.
        mCompositeDisposable.clear()
        unregisterEvent()
        if (!jobList.isEmpty()) {
            jobList.forEach { it.cancel() }
        }
    }

    /**
     * 为了减少代码具体沉浸式布局代码请看[setStatusBar]
     * 设置状态栏模式,黑色文字,白色文字
     */
    protected fun setStatusBarMode(isDark: Boolean) {
        // The light status bar flag exists only from API 23, so older versions are left unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val window = activity!!.window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // isDark false gives dark icons on a light bar. Both branches replace all system UI
            // flags, so earlier flags are cleared.
            if (!isDark) {
                window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            } else {
                window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE)
            }
        }
    }

    protected fun loge(msg: String) {
        Log.e(javaClass.simpleName, msg)
    }

    protected fun logi(msg: String) {
        Log.i(javaClass.simpleName, msg)
    }


    protected fun countdown() {
        val intent = Intent(applicationContext, CommonService::class.java)
        val bundle = Bundle()
        // The Control value travels as a Serializable extra under "key".
        bundle.putSerializable("key", CommonService.Control.TIMING)
        intent.putExtras(bundle)
        applicationContext.startService(intent)
    }

    protected fun registerEvent() {
        // EventBus rejects registering the same subscriber twice, so this check makes repeated
        // calls harmless.
        if (!EventBus.getDefault().isRegistered(this)) {
            //注册eventbus
            EventBus.getDefault().register(this)
        }
    }

    protected fun unregisterEvent() {
        if (EventBus.getDefault().isRegistered(this)) {
            //解绑eventbus
            EventBus.getDefault().unregister(this)
        }
    }

    fun addDisposable(disposable: Disposable) {
        mCompositeDisposable.add(disposable)
    }

    protected fun loading(show: Boolean) {
        if (show) MProgressDialog.showProgress(activity)
        else MProgressDialog.dismissProgress()
    }

    protected fun dismissLoading() {
        // runBlocking returns as soon as launch does, because GlobalScope jobs are not its
        // children. The Job is kept so that onDestroy can cancel a pending dismiss; if the
        // fragment is destroyed 300 ms into the 800 ms delay, the dismiss never runs.
        jobList.add(runBlocking {
            GlobalScope.launch {
                delay(800)
                MProgressDialog.dismissProgress()
            }
        })
    }

    fun loading(show: Boolean, msg: String) {
        if (show) MProgressDialog.showProgress(activity, msg)
        else MProgressDialog.dismissProgress()
    }

    protected fun addJob(job: Job) {
        jobList.add(job)
    }

    /**
     * 将键值存入本地缓存
     */
    protected fun localCache(key: String, defaultValue: Any) {
        SPUtils.put(applicationContext, key, defaultValue)
    }

    protected fun <T : Any?> getLocalCache(key: String, defaultValue: T): T {
        // Unchecked cast: defaultValue must have the stored value's type, or a ClassCastException
        // surfaces where the result is used.
        return SPUtils.get(applicationContext, key, defaultValue) as T
    }

    protected fun assistActivity(view: View){
        AndroidBottomSoftBar.assistActivity(view, activity)
    }

}
