/*
 * Lets the user search for points of interest near the stored location and pick one, which is
 * returned to the caller as an activity result. A text change, a resume or a pull-to-refresh each
 * reset paging and start a new search, and scrolling near the end fetches the next page. Both
 * paths go through getData, which records the query so onPoiSearched can ignore late answers to
 * older searches. The activity and its adapter share one list: the activity appends to it and then
 * tells the adapter which range was inserted.
 */
package com.valtabex.android.common.location

import android.app.Activity
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.valtabex.android.common.Constant
import com.valtabex.android.common.R
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.utils.SystemBarHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import kotlinx.android.synthetic.main.activity_community_select.*

class CommunitySelectActivity : BaseActivity(), PoiSearch.OnPoiSearchListener,
    SwipeRefreshLayout.OnRefreshListener {
    private var mIsFirstTouchedBottom = false
    // Page number of the last request. onRefresh sets it to 0 and getData increments it before
    // asking, so the first request is page 1.
    private var page: Int = 0
    // The latest search's query; results for an earlier one are dropped.
    private var query: PoiSearch.Query? = null
    // Backing list handed to the adapter. It is cleared on refresh and appended to by
    // onPoiSearched, and each change is followed by a notify call on adapter.
    private val list = mutableListOf<PoiItem>()
    private val adapter: CommunityAdapter = CommunityAdapter(list)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_select)
        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each keystroke restarts the search from page 1, and responses to the queries it
            // replaces are dropped in onPoiSearched.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onRefresh()
            }
        })
        initActionBar()
        initRefreshLayout()
        initRecycler()
    }
    override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {
        loge("小区搜索: rCode: $rCode")
    }

    override fun onPoiSearched(result: PoiResult?, rCode: Int) {
        loge("小区搜索: rCode: $rCode")
        // A null result still reaches stopRefresh below. A result for an outdated query returns
        // here without touching the spinner, because the newer request still owns it.
        if (result != null && result.query != query) return
        if (result != null) {
            val pois = result.pois
            for (item in pois) {
                list.add(item)
            }
            // The range starts at the old size: with 20 items held and 20 added, list.size is 40
            // and the insert covers positions 20 to 39.
            adapter.notifyItemRangeInserted(list.size - pois.size, pois.size)
        }
        stopRefresh()
    }

    private fun initActionBar() {
        toolbar.title = ""
        setSupportActionBar(toolbar)
        SystemBarHelper.immersiveStatusBar(this, 0F)
        SystemBarHelper.setHeightAndPadding(this, toolbar)
        SystemBarHelper.setStatusBarDarkMode(this)
        // Leaving through cancel finishes without calling setResult, so the caller sees
        // RESULT_CANCELED.
        cancel.setOnClickListener {
            onBackPressed()
            
        }
    }

    override fun onResume() {
        super.onResume()
        onRefresh()
    }

    private fun initRefreshLayout() {
        refreshLayout?.measure(0xffffff, 0x10)
        refreshLayout?.setColorSchemeColors(
            resources.getColor(R.color.colorPrimary)
        )
        refreshLayout?.setOnRefreshListener(this)
    }

    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(this)
        recycler.layoutManager = layoutManager
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Prefetches when the last visible position is within 10 of the end. With 20
                // items, position 11 already exceeds 10 and requests the next page. The
                // isRefreshing check keeps repeated scroll events from starting several page
                // requests at once; getData sets the flag and stopRefresh clears it.
                if (layoutManager.findLastVisibleItemPosition() > adapter.itemCount - 10) {
                    if (!refreshLayout?.isRefreshing!!) {
                        if (!mIsFirstTouchedBottom) {
                            getData()
                        } else {
                            mIsFirstTouchedBottom = false
                        }
                    }
                }
            }
        })
        adapter.setOnItemClickListener { adapter, view, position ->
            val intent = intent
            // Returns the tapped PoiItem under the COMMUNITY key on this
            // activity's own intent.
            intent.putExtra(COMMUNITY, this.adapter.data[position])
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun onRefresh() {
        // Page, list and adapter are reset before getData, so the first response is inserted at
        // position 0.
        page = 0
        list.clear()
        adapter.notifyDataSetChanged()
        getData()
    }

    private fun getData() {
        // Incremented before the query is built, so successive calls request pages 1, 2, 3 and so
        // on, 20 items each.
        page++
        refreshLayout?.isRefreshing = true
        val keyWord = searchEdit.text.toString()
        val cityCode = Constant.LOCATION?.getCityCode()
        val poiQuery = PoiSearch.Query(keyWord, "商务住宅", cityCode)
        poiQuery.pageSize = 20
        poiQuery.pageNum = page
        // Stored before the asynchronous search starts, so the identity check in onPoiSearched
        // treats this request as current.
        query = poiQuery
        val poiSearch = PoiSearch(this, poiQuery)
        // Limits results to a circle of radius 100000 around the stored location. With no location
        // stored, latitude and longitude fall back to 0.0.
        poiSearch.bound =
            PoiSearch.SearchBound(LatLonPoint(Constant.LOCATION?.latitude ?: 0.0, Constant.LOCATION?.longitude ?: 0.0), 100000)
        poiSearch.setOnPoiSearchListener(this)
        poiSearch.searchPOIAsyn()
    }

    private fun stopRefresh() {
        // The spinner stays visible for 800 ms after a response, and the scroll listener loads no
        // further pages during that time.
        refreshLayout?.postDelayed({
            refreshLayout?.isRefreshing = false
        }, 800)
    }

    inner class CommunityAdapter(val list: List<PoiItem>) : BaseQuickAdapter<PoiItem, BaseViewHolder>(
        R.layout.item_community_search, list
    ) {
        override fun convert(helper: BaseViewHolder, item: PoiItem) {
            helper.setText(R.id.name, item.title)
            helper.setText(R.id.address, item.snippet)
        }
    }

    companion object {
        const val COMMUNITY = "community"
    }
}
