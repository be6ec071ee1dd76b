// Stands for AMap search's PoiResult: one page of found places and the query that asked for it.
package com.amap.api.services.poisearch

import com.amap.api.services.core.PoiItem

class PoiResult internal constructor(val pois: ArrayList<PoiItem>, val query: PoiSearch.Query)
