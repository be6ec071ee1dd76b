/*
 * Shows a paged list of refund requests fetched from the API, with pull-to-refresh, load-more, and
 * a tap that opens the detail screen for the tapped order id. getData is the single fetch path: it
 * advances page before asking, so page 1 replaces the adapter's data and later pages append to it.
 * Both refresh paths, the pull gesture and an ORDER_REFRESH event delivered on the main thread,
 * reset page to 0 before fetching. stopRefresh runs after every response, success or error, to end
 * the spinner and the loading indicator and to re-enable load-more.
 */
package com.valtabex.android.farmersmarket.ui.my.order.refund

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valtabex.android.common.base.BaseFragment
import com.valtabex.android.common.entity.ApplyRefundListEntity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.utils.Arith
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout
import com.valtabex.android.common.widget.pulltorefresh.PtrHandler
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_apply_refund.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.support.v4.startActivity

class ApplyRefundFragment : BaseFragment() {
    /**
     * Last page requested; 0 means nothing has been fetched yet, because getData increments before
     * it asks.
     */
    private var page = 0
    private var pageSize = 10
    private val adapter by lazy { Adapter() }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_apply_refund, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        registerEvent()
        initRecyclerView()
        // The first fetch requests page 1, since page starts at 0.
        getData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        when (message.state) {
            EventMessage.EventState.ORDER_REFRESH -> onRefresh()
        }
    }

    private fun onRefresh() {
        // Load-more is switched off during a refresh so a scroll cannot ask for the next page
        // while page is being reset; stopRefresh switches it back on.
        adapter.setEnableLoadMore(false)
        page = 0
        getData()
    }

    private fun initRecyclerView() {
        refreshLayout.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                onRefresh()
            }

        })
        recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        recyclerView.adapter = adapter

        adapter.setOnLoadMoreListener({
            getData()
        }, recyclerView)
        // Hides the load-more footer when the first page does not fill the screen.
        adapter.disableLoadMoreIfNotFullPage(recyclerView)
        // Passes the tapped entry's id to the detail screen under the key orderId.
        adapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            startActivity<ApplyRefundDetailsActivity>(
                    "orderId" to adapter.data[position].id
            )
        }

        val emptyView = View.inflate(applicationContext, R.layout.list_empty_layout, null)
        val emptyText: TextView = emptyView.findViewById(R.id.text)
        emptyText.text = "暂无订单"
        adapter.emptyView = emptyView
    }

    private fun getData() {
        page++
        addDisposable(ApiServiceClient.apiService.getRefundList(page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    stopRefresh()
                    // page is 1 only after a reset or on the first load, so this result replaces
                    // the list instead of appending.
                    if (page == 1) {
                        adapter.setNewData(it.data.list)

                    } else {
                        adapter.addData(it.data.list)
                    }
                    // A short page marks the end: with pageSize 10, a page of 7 items ends
                    // load-more, while exactly 10 keeps it open, so a last page of exactly 10
                    // leads to one more request that comes back short.
                    if (it.data.list.size < pageSize) adapter.loadMoreEnd(true) else adapter.loadMoreComplete()

                }, {
                    // Failures also end the spinner and turn load-more back on, so the list is not
                    // left stuck in a loading state. The failed page is asked for again next time.
                    page--
                    stopRefresh()
                }))
    }

    private fun stopRefresh() {
        // The ?. call skips this when the synthetic lookup finds no view.
        refreshLayout?.refreshComplete()
        loading(false)
        adapter.setEnableLoadMore(true)
    }

    inner class Adapter : BaseQuickAdapter<ApplyRefundListEntity, BaseViewHolder>(R.layout.item_product_apply_refund, null) {
        override fun convert(helper: BaseViewHolder, item: ApplyRefundListEntity) {
            val picStr = item.productPic
            val imageView = helper.getView<ImageView>(R.id.image)
            picStr.loadImage(imageView)
            helper.setText(R.id.title, item.productName)
            // Joins the three spec fields with spaces; a null field becomes an empty string, so
            // the two spaces remain even when all are null.
            helper.setText(R.id.spec, "${item.sp1 ?: ""} ${item.sp2
                    ?: ""} ${item.sp3 ?: ""}")
            helper.setText(R.id.price, item.productPrice.toString())
            // Line total is price times count through Arith.mul; for example, 2.5 and 4 give 10.0.
            // Both fields must be non-null, or !! throws.
            helper.setText(R.id.all_price, Arith.mul(item.productPrice!!.toDouble(), item.productCount!!).toString())
            helper.setText(R.id.amount, "x${item.productCount}")
            // Status codes 1 and 2 map to the same label, and a code outside 0 to 3 sets no text.
            when (item.status) {
                0 -> helper.setText(R.id.status_text, "待处理")
                1 -> helper.setText(R.id.status_text, "退款成功")
                2 -> helper.setText(R.id.status_text, "退款成功")
                3 -> helper.setText(R.id.status_text, "已拒绝")
            }
        }
    }
}
