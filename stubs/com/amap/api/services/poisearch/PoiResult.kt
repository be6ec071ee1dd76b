// Stands for AMap search's PoiResult: one page of found places.
package com.amap.api.services.poisearch

import com.amap.api.services.core.PoiItem

class PoiResult internal constructor(val pois: ArrayList<PoiItem>)
