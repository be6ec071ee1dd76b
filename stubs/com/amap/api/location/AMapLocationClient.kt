// Stands for AMap's location client: the device's position comes from Android's LocationManager and Geocoder.
package com.amap.api.location

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class AMapLocationClient(context: Context) {
    private val context = context.applicationContext
    private var option = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null
    private val main = Handler(Looper.getMainLooper())

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    /** Looks the position up off the main thread and reports it (once) to the listener on the main thread. */
    fun startLocation() {
        // Each call reports one fix, whatever option.isOnceLocation and option.interval say, and
        // that fix is only the last known one; AMap's client, unless set to locate once, keeps
        // reporting a fresh fix every interval until stopped.
        Single.fromCallable(::locate).subscribeOn(Schedulers.io())
            .subscribe { result -> main.post { listener?.onLocationChanged(result) } }
    }

    /** Ends the client: a fix still being looked up is not reported. */
    fun onDestroy() {
        listener = null
    }

    @Suppress("DEPRECATION")
    private fun locate(): AMapLocation {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fixes = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull {
                try {
                    lm.getLastKnownLocation(it)
                } catch (e: RuntimeException) {
                    null
                }
            }
        val fix = (if (option.isOnceLocationLatest) fixes.maxByOrNull { it.time } else fixes.firstOrNull())
            ?: return AMapLocation(Location("amap")).apply { errorCode = 12 }
        val result = AMapLocation(fix)
        if (option.isNeedAddress && Geocoder.isPresent()) {
            try {
                Geocoder(context, Locale.getDefault()).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()?.let {
                    result.province = it.adminArea ?: ""
                    result.city = it.locality ?: it.subAdminArea ?: ""
                    result.district = it.subLocality ?: ""
                    result.address = it.getAddressLine(0) ?: ""
                }
            } catch (e: Exception) {
            }
        }
        return result
    }
}
