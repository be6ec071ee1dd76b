// Stands for AMap's AMapLocation: an Android Location with the address parts and an error code (0 = ok).
package com.amap.api.location

import android.location.Location

open class AMapLocation(l: Location) : Location(l) {
    var province = ""
    var city = ""
    var district = ""
    var address = ""
    @get:JvmName("cityCodeValue")
    var cityCode = ""
    var errorCode = 0

    // Callers also read the city code by its getter name.
    fun getCityCode() = cityCode
}
