/*
 * Shows a two-pane category browser: a vertical list of top-level categories on the left and a
 * three-column grid with the children of the selected one on the right. Every load goes through
 * getSortList, which sends the response by parent id: 0 rebuilds the left list, and any other id
 * rebuilds the right grid. Building the left list selects its first entry and loads its children.
 * Tapping a left entry or receiving GO_SHOPPING selects another category the same way, and
 * HOMEPAGE_REFRESH starts over from the top level. Selection is stored as a category name in
 * LeftSortAdapter, so highlighting compares names, not ids.
 */
package com.valtabex.android.farmersmarket.ui.sort

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.valtabex.android.common.loadImage
import com.valtabex.android.common.base.BaseFragment
import com.valtabex.android.common.base.BaseResultEntity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.homepage.SearchActivity
import com.valtabex.android.farmersmarket.ui.my.message.MessageActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.PmsProductCategory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_sort.view.*
import kotlinx.android.synthetic.main.list_empty_layout.view.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.support.v4.startActivity

/**
 *  @description... 分类
 */

class SortFragment : BaseFragment() {
    /**
     * Holds a copy of the latest top-level categories, cleared and refilled on each top-level
     * load.
     */
    private val leftSortList = mutableListOf<PmsProductCategory>()
    /**
     * Assigned only when a top-level response arrives, which is why the event handler checks
     * isInitialized before using it.
     */
    private lateinit var leftSortAdapter : LeftSortAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sort,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        registerEvent()
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        val statusLayout = getView()!!.findViewById<ConstraintLayout>(R.id.titleLayout)
        setStatusBar(statusLayout)
        // Parent id 0 requests the top-level categories, so the response goes to initLeftSort.
        getSortList(0)

        getView()!!.searchLayout.setOnClickListener {_->
            startActivity<SearchActivity>()
        }
        getView()!!.messageLayout.setOnClickListener {_->
            startActivity<MessageActivity>()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage){
        when(message.state){
            EventMessage.EventState.HOMEPAGE_REFRESH ->{
                //刷新首页,刷新分类
                getSortList(0)
            }
            EventMessage.EventState.GO_SHOPPING -> {
                //选中对应分类并加载其子分类
                val cate= message.getObject() as PmsProductCategory?
                cate?.let {
                    // A null category does nothing. Before the first top-level load has returned,
                    // or after it failed, there is no left list yet to highlight it in.
                    getSortList(it.id)
                    if (::leftSortAdapter.isInitialized) {
                        // Because the match is by name, every left entry with this name is
                        // highlighted.
                        leftSortAdapter.selectedSort = it.name
                        leftSortAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    //获取分类列表
    private fun getSortList(pId : Long){
        val apiService=ApiServiceClient.getApiService()
        // Results are delivered on the main thread, so the handlers can touch views directly. On
        // error nothing on screen changes.
        val disposable= apiService.getProductCateList(pId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({homeSort ->
                if(pId == 0L) {
                    initLeftSort(homeSort)
                }else {
                    initRightSort(homeSort)
                }
            },{
            })
        addDisposable(disposable)
    }

    //右侧分类
    private fun initRightSort(homeSort: BaseResultEntity<List<PmsProductCategory>>) {
        // Each child load installs a new layout manager and a new adapter instead of updating the
        // existing one.
        getView()!!.childSortList.layoutManager=
            StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        val rightSortAdapter =
            RightSortAdapter(homeSort.data)
        getView()!!.childSortList.adapter = rightSortAdapter
        // Tapping a child opens SortChildActivity with that child's id and name.
        rightSortAdapter.setOnItemClickListener { _, _, position ->
            startActivity<SortChildActivity>(
                "id" to rightSortAdapter.data[position].id,
                "name" to rightSortAdapter.data[position].name
            )
        }
        // The empty view appears when the selected category has no children.
        var view = View.inflate(applicationContext, R.layout.list_empty_layout, null)
        view.text.text = "暂无分类数据"
        rightSortAdapter.setEmptyView(view)
    }

    //左侧分类
    private fun initLeftSort(homeSort: BaseResultEntity<List<PmsProductCategory>>) {
        getView()!!.sortList.layoutManager= LinearLayoutManager(applicationContext)
        // A fresh adapter starts with selectedSort null, so a refresh drops the previous highlight
        // until the first entry is selected below.
        leftSortAdapter =
            LeftSortAdapter(homeSort.data)

        leftSortList.clear()
        leftSortList.addAll(homeSort.data)
        getView()!!.sortList.adapter = leftSortAdapter
        leftSortAdapter.setOnItemClickListener { _, _, position ->
            getSortList(leftSortAdapter.data[position].id)
            leftSortAdapter.selectedSort = leftSortAdapter.data[position].name
            leftSortAdapter.notifyDataSetChanged()
        }

        // 默认选中第一个分类
        if (leftSortAdapter.data.isNotEmpty()) {
            // For example, if the top-level list returns ids [3, 5], this requests the children of
            // 3 and highlights entry 3. If GO_SHOPPING has already asked for other children, two
            // child requests are in flight and the grid shows whichever response arrives last.
            getSortList(leftSortAdapter.data[0].id)
            leftSortAdapter.selectedSort = leftSortAdapter.data[0].name
            leftSortAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Binds each child category's name and loads its icon into the row image.
     */
    inner class RightSortAdapter (data: List<PmsProductCategory>) : BaseQuickAdapter<PmsProductCategory, BaseViewHolder> (R.layout.item_home_sort,data){
        override fun convert(helper: BaseViewHolder, item: PmsProductCategory) {
            helper.setText(R.id.text,item.name)
            val iconStr = item.icon
            loadImage(iconStr, helper.getView<ImageView>(R.id.image))
        }
    }
    /**
     * Renders the top-level rows and highlights the one whose name equals selectedSort.
     */
    class LeftSortAdapter(data: List<PmsProductCategory>) : BaseQuickAdapter<PmsProductCategory,BaseViewHolder>(R.layout.item_sort_left_sort,data){
        /**
         * Null means no row is highlighted.
         */
        var selectedSort : String? = null
        override fun convert(helper: BaseViewHolder, item: PmsProductCategory) {
            val container = helper.getView<CardView>(R.id.container)
            val text = helper.getView<TextView>(R.id.text)
            text.text = item.name
            // Both branches set the background and the text colour because rows are recycled;
            // without the else branch, a reused row would keep an old highlight.
            if(selectedSort == item.name){
                container.setBackgroundResource(R.mipmap.icon_selected_sort)
                text.setTextColor(container.context.resources.getColor(R.color.white))
            }else{
                // Resource id 0 clears the background.
                container.setBackgroundResource(0)
                text.setTextColor(container.context.resources.getColor(R.color.color333))
            }
        }

    }
}
