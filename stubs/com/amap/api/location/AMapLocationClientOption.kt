// Stands for AMap's location options, as the app sets them.
package com.amap.api.location

class AMapLocationClientOption {
    enum class AMapLocationMode { Hight_Accuracy }

    var locationMode = AMapLocationMode.Hight_Accuracy
    var interval = 2000L
    var isNeedAddress = true
    var httpTimeOut = 30000L
    var isLocationCacheEnable = true
    var isOnceLocation = false
    var isOnceLocationLatest = false
}
