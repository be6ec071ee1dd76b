/*
 * Shows a paged, pull-to-refresh list of notices for the "type" given to newInstance. Pages come
 * from ApiServiceClient.apiService.getNoticeList on an IO thread and are applied on the main
 * thread. A refresh resets page to 0 and reloads, and reaching the bottom asks getData for the
 * next page. stopRefresh ends both spinners after every response or failure, and a click on a row
 * whose type is 1 opens OrderDetailsActivity with its orderId.
 */
package com.valtabex.android.farmersmarket.ui.my.message

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.valtabex.android.common.base.BaseFragment
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.getDateOfSecond
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.postEvent
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout
import com.valtabex.android.common.widget.pulltorefresh.PtrHandler
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.my.order.OrderDetailsActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bramevan.mall.model.AmsNotice

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_message_layout.*

import org.jetbrains.anko.support.v4.startActivity

class MessageFragment : BaseFragment() {

    companion object {
        /**
         * Stores type under the "type" key, which getData reads back through arguments!!, so the
         * fragment must be created through this method.
         */
        fun newInstance(type:Int):MessageFragment{
            val fragment = MessageFragment()
            val bundle =Bundle()
            bundle.putInt("type",type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message_layout,container,false)
    }

    /**
     * Holds the number of the last page requested: getData increments it before each call, so the
     * first request sends page 1, and a failed request rolls it back.
     */
    private  var page =0
    /**
     * Also marks the end of the list, since a response with fewer than 10 items calls loadMoreEnd.
     */
    private  var pageSize = 10
    private val adapter = Adapter()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initRecyclerView()
        // Starts the first load through the pull-to-refresh handler that initRecyclerView
        // installs, which calls onRefresh.
        refreshLayout.autoRefresh()
    }


    private fun initRecyclerView() {
        refreshLayout.setPtrHandler(object :PtrHandler{
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                onRefresh()
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(getApplicationContext())
        recyclerView.adapter = adapter
        // Tied to recyclerView so reaching the bottom calls getData for the next page, while
        // onRefresh turns this off until page 1 returns so the two loads do not overlap.
        adapter.setOnLoadMoreListener(object :BaseQuickAdapter.RequestLoadMoreListener{
            override fun onLoadMoreRequested() {
               getData()
            }
        },recyclerView)
        // Keeps load-more off while the first page is too short to fill the screen.
        adapter.disableLoadMoreIfNotFullPage(recyclerView)
        adapter.onItemClickListener= object :BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, i: Int) {
                // Reads from the fragment's adapter field rather than the untyped callback
                // parameter to get a typed AmsNotice at position i.
                val data = this@MessageFragment.adapter.data[i]
                // Only type 1 notices navigate; a null type or any other value does nothing.
                data.type?.let {
                  if (it == 1) {
                      startActivity<OrderDetailsActivity>("orderId" to data.orderId)
                  }
                }
            }
        }

        val emptyView = View.inflate(getApplicationContext(), R.layout.list_empty_layout, null)
        adapter.setEmptyView(emptyView)
    }

    /**
     * Runs after success and failure alike: re-enables load-more, ends both the pull and load-more
     * spinners, and posts READ_MESSAGE with an empty payload.
     */
    private fun stopRefresh() {
        adapter.setEnableLoadMore(true)
        refreshLayout.refreshComplete()
        adapter.loadMoreComplete()
        postEvent(EventMessage.EventState.READ_MESSAGE,"")
    }

    /**
     * Resetting page to 0 makes getData request page 1, which replaces the list instead of
     * appending to it.
     */
    private  fun onRefresh(){
        adapter.setEnableLoadMore(false)
        page =0
        getData()
    }
    private fun getData(){
        // After a refresh page goes from 0 to 1, and each later load-more then asks for 2, 3 and
        // so on.
        page++
        val disposable = ApiServiceClient.apiService.getNoticeList(0,arguments!!.getInt("type", 0),page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                  stopRefresh()
                   // Page 1 replaces every row, while later pages are appended.
                   if (page == 1){
                       adapter.setNewData(it.data.list)
                   }else  {
                       adapter.addData(it.data.list)
                       recyclerView.requestLayout()
                   }
                   // A short page, say 7 items against pageSize 10, tells the adapter there is
                   // nothing more to load, whereas a full page of 10 keeps load-more active.
                   if (it.data.list.size < pageSize) adapter.loadMoreEnd()
                },{
                    // Undoes the increment so the next load-more asks for the same page again.
                    page--
                    stopRefresh()
                })
        addDisposable(disposable)
    }




    inner  class Adapter(): BaseQuickAdapter<AmsNotice,BaseViewHolder>(R.layout.item_notice_layout,null){
        @SuppressLint("SetTextI18n")
        override fun convert(helper: BaseViewHolder, item: AmsNotice) {
            // The image view is hidden when icon is null or blank, and shown with the loaded icon
            // otherwise.
            if (!item.icon.isNullOrBlank()) {
                helper.getView<ImageView>(R.id.image).visibility = View.VISIBLE
                item.icon.loadImage(helper.getView<ImageView>(R.id.image))
            }else{
                helper.getView<ImageView>(R.id.image).visibility = View.GONE
            }

            // The notice's content fills the title view and its title fills the type view.
            helper.setText(R.id.title, item.content)
            helper.setText(R.id.time, item.createTime.getDateOfSecond())

            helper.setText(R.id.type, item.title)

            val orderSn = helper.getView<TextView>(R.id.orderSn)
            // Only types 0 and 1 set the orderSn view; other types leave it as it is.
            when(item.type){
                0->{
                    orderSn.visibility = View.VISIBLE
                    orderSn.text ="来自系统消息"
                }
                1->{
                    orderSn.visibility = View.VISIBLE
                    orderSn.text ="订单编号: ${item.orderSn}"
                }

            }
        }
    }
}
