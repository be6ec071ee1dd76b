// Stands for AMap's place search service: searches a short list of places shipped here by keyword and distance.
package com.amap.api.services.poisearch

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem

class PoiSearch(context: Context, private val query: Query) {

    interface OnPoiSearchListener {
        fun onPoiSearched(result: PoiResult?, rCode: Int)
        fun onPoiItemSearched(item: PoiItem?, rCode: Int)
    }

    class Query(val keyword: String, val type: String, val city: String?) {
        var pageNum = 1
        var pageSize = 20
    }

    class SearchBound(val center: LatLonPoint, val radiusInMeters: Int)

    var bound: SearchBound? = null
    private var listener: OnPoiSearchListener? = null

    fun setOnPoiSearchListener(listener: OnPoiSearchListener) {
        this.listener = listener
    }

    /** Matches name or address by substring (blank = all), within the bound, nearest first, one page (pageNum from 1). */
    fun searchPOIAsyn() {
        val key = query.keyword.trim()
        val found = PLACES.filter { key.isEmpty() || it.title.contains(key) || it.snippet.contains(key) }
            .map { it to distance(it.latLonPoint) }
            .filter { (_, d) -> bound.let { it == null || d <= it.radiusInMeters } }
            .sortedBy { it.second }
            .map { it.first }
        val size = maxOf(query.pageSize, 1)
        val page = found.drop((maxOf(query.pageNum, 1) - 1) * size).take(size)
        Handler(Looper.getMainLooper()).post { listener?.onPoiSearched(PoiResult(ArrayList(page)), 1000) }
    }

    private fun distance(p: LatLonPoint): Float {
        val c = bound?.center ?: return 0f
        val out = FloatArray(1)
        Location.distanceBetween(c.latitude, c.longitude, p.latitude, p.longitude, out)
        return out[0]
    }

    private companion object {
        val PLACES = listOf(
            PoiItem("P01", LatLonPoint(31.2304, 121.4737), "人民广场花园小区", "黄浦区人民大道200号"),
            PoiItem("P02", LatLonPoint(31.2240, 121.4800), "南京路公寓", "黄浦区南京东路88号"),
            PoiItem("P03", LatLonPoint(31.2397, 121.4998), "滨江苑", "浦东新区滨江大道1号"),
            PoiItem("P04", LatLonPoint(31.2150, 121.4450), "静安新村", "静安区华山路120弄"),
            PoiItem("P05", LatLonPoint(31.1990, 121.4370), "徐家汇花苑", "徐汇区漕溪北路35号"),
            PoiItem("P06", LatLonPoint(31.2600, 121.4600), "闸北阳光小区", "静安区共和新路300弄"),
            PoiItem("P07", LatLonPoint(31.2800, 121.5200), "杨浦绿地家园", "杨浦区黄兴路500号"),
            PoiItem("P08", LatLonPoint(31.1800, 121.5100), "世博家园", "浦东新区上南路1号"),
            PoiItem("P09", LatLonPoint(31.1500, 121.3500), "七宝新苑", "闵行区七莘路1500弄"),
            PoiItem("P10", LatLonPoint(31.3200, 121.4000), "宝山翠湖小区", "宝山区共康路66号"),
            PoiItem("P11", LatLonPoint(30.2741, 120.1551), "西湖公寓", "杭州市上城区湖滨路12号")
        )
    }
}
