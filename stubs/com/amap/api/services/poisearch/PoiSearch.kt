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
        // Query.type and Query.city are ignored here, unlike AMap, which limits the search to
        // them.
        val found = PLACES.filter { key.isEmpty() || it.title.contains(key) || it.snippet.contains(key) }
            .map { it to distance(it.latLonPoint) }
            .filter { (_, d) -> bound.let { it == null || d <= it.radiusInMeters } }
            .sortedBy { it.second }
            .map { it.first }
        val size = maxOf(query.pageSize, 1)
        val page = found.drop((maxOf(query.pageNum, 1) - 1) * size).take(size)
        // Every search answers 1000, AMap's success code, and this stub never reports a failure or
        // calls onPoiItemSearched, unlike AMap, which reports network and query errors through
        // rCode.
        Handler(Looper.getMainLooper()).post { listener?.onPoiSearched(PoiResult(ArrayList(page), query), 1000) }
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
            PoiItem("P11", LatLonPoint(30.2741, 120.1551), "西湖公寓", "杭州市上城区湖滨路12号"),
            PoiItem("P12", LatLonPoint(31.2330, 121.4850), "外滩公馆", "黄浦区中山东一路18号"),
            PoiItem("P13", LatLonPoint(31.2210, 121.4610), "新天地雅苑", "黄浦区马当路245号"),
            PoiItem("P14", LatLonPoint(31.2450, 121.5050), "陆家嘴花园", "浦东新区东昌路68号"),
            PoiItem("P15", LatLonPoint(31.2100, 121.4800), "打浦桥公寓", "黄浦区徐家汇路555弄"),
            PoiItem("P16", LatLonPoint(31.2520, 121.4700), "苏河湾公寓", "静安区北苏州路400号"),
            PoiItem("P17", LatLonPoint(31.2280, 121.4300), "愚园新村", "长宁区愚园路1000弄"),
            PoiItem("P18", LatLonPoint(31.2050, 121.5300), "塘桥新苑", "浦东新区浦建路100弄"),
            PoiItem("P19", LatLonPoint(31.2700, 121.4900), "虹口瑞虹新城", "虹口区瑞虹路188弄"),
            PoiItem("P20", LatLonPoint(31.1880, 121.4600), "龙华公寓", "徐汇区龙华中路600号"),
            PoiItem("P21", LatLonPoint(31.2380, 121.4200), "中山公园公寓", "长宁区长宁路999号"),
            PoiItem("P22", LatLonPoint(31.2200, 121.5500), "金桥花苑", "浦东新区张杨路2000弄"),
            PoiItem("P23", LatLonPoint(31.1700, 121.4200), "漕河泾新苑", "徐汇区田林路200弄")
        )
    }
}
