/*
 * Shows a paged, pull-to-refresh list of orders for the order type passed in the fragment's
 * arguments, and lets the user act on each order according to its state. Once the view exists, the
 * fragment subscribes to events, binds the refresh header and RecyclerView to OrderAdapter, and
 * requests the first page. Pull-to-refresh, load-more, payment events and successful order actions
 * all end in getData, which uses the shared page counter. Each order row holds its own nested
 * OrderProductAdapter for the order's items. Cancel, confirm-receipt and delete each show a
 * confirmation dialog and then call the server; on code 200 the whole list reloads from page 1.
 */
package com.valtabex.android.farmersmarket.ui.my.order

import android.annotation.SuppressLint
import android.animation.Animator
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.valtabex.android.common.loadImage
import com.valtabex.android.common.base.BaseFragment
import com.valtabex.android.common.entity.OrderEntity
import com.valtabex.android.common.entity.OrderItemEntity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.widget.headerview.KYLHeaderView
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout
import com.valtabex.android.common.widget.pulltorefresh.PtrHandler
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.shoppingcart.PayActivity
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import per.goweii.anylayer.AnimHelper
import per.goweii.anylayer.AnyLayer

class OrderFragment : BaseFragment() {

    /**
     * newInstance is the only place shown that fills the arguments; getData reads them with
     * arguments!!, so a fragment created any other way throws on its first load.
     */
    companion object {
        private const val TYPE = "type"
        fun newInstance(type: String): OrderFragment =
            OrderFragment().apply { arguments = Bundle().apply { putString(TYPE, type) } }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_layout, container, false)
    }

    /**
     * The list and its listeners are wired before the first request, so the response finds the
     * refresh header and the bound adapter in place.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        registerEvent()
        initRecyclerView()
        getData()
    }

    /**
     * Runs on the main thread because it reloads the adapter. Any of the four listed states
     * restarts the list from page 1, and every other state is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        when (message.state) {
            EventMessage.EventState.ORDER_REFRESH,
            EventMessage.EventState.WECHAT_PAY_SUCCESS,
            EventMessage.EventState.ALI_PAY_SUCCESS,
            EventMessage.EventState.PAY_SUCCESS
            -> onRefresh()
            else -> {
            }
        }
    }

    /**
     * Load-more is switched off first so a load-more request cannot run during the reload;
     * stopRefresh switches it back on. Setting page to 0 makes getData's pre-increment request
     * page 1.
     */
    private fun onRefresh() {
        adapter.setEnableLoadMore(false)
        page = 0
        getData()
    }


    /**
     * The number of the last page requested, or of the page in flight; 0 means none yet. pageSize
     * is also the end test in getData: a page with fewer items than this ends paging.
     */
    private var page = 0
    private var pageSize = 10
    private val adapter by lazy { OrderAdapter() }

    private fun initRecyclerView() {
        // A pull on the header takes the same reload path as the refresh events.
        view!!.findViewById<KYLHeaderView>(R.id.refreshLayout).ptrHandler =
            object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout) {
                    onRefresh()
                }
            }

        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(applicationContext)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Each load-more trigger calls getData, which requests the page after the last one loaded.
        adapter.setOnLoadMoreListener({ getData() }, view!!.findViewById<RecyclerView>(R.id.recyclerView))
        // Turns load-more off when the first page does not fill the screen.
        adapter.disableLoadMoreIfNotFullPage(view!!.findViewById<RecyclerView>(R.id.recyclerView))
        // i indexes adapter.data. The order id goes under the key "orderId", the same key the
        // nested product rows use.
        adapter.setOnItemClickListener { _, _, i ->
            activity.startActivity<OrderDetailsActivity>(
                "orderId" to adapter.data[i].id
            )
        }
        // The adapter shows this view while it has no data, for example when page 1 comes back
        // empty.
        val emptyView = View.inflate(applicationContext, R.layout.list_empty_layout, null)
        emptyView.findViewById<TextView>(R.id.text).text = "暂无订单"
        adapter.emptyView = emptyView
    }


    /**
     * The page is incremented before the request, so after onRefresh resets it to 0 the first call
     * asks for page 1. Page 1 replaces the adapter's data and any later page is appended. On
     * failure the counter is rolled back, so the same page is asked for again.
     */
    private fun getData() {
        page++
        val disposable =
            ApiServiceClient.apiService.getOrderList(arguments!!.getString(TYPE, ""), page, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    stopRefresh()
                    if (page == 1) adapter.setNewData(it.data.list) else adapter.addData(it.data.list)
                    // Example with pageSize 10: page 3 returns 7 orders, 7 < 10, so loading ends.
                    // If a page returns exactly 10, load-more stays on; if the next page is then
                    // empty, 0 < 10 ends it.
                    if (it.data.list.size < pageSize) adapter.loadMoreEnd(true) else adapter.loadMoreComplete()
                }, {
                    page--
                    stopRefresh()
                })
        // Like every request in this fragment, the subscription is passed to addDisposable from
        // BaseFragment.
        addDisposable(disposable)
    }

    /**
     * Called on both success and failure of getData. It ends the pull-to-refresh animation, hides
     * the loading indicator and turns load-more back on after onRefresh turned it off.
     */
    private fun stopRefresh() {
        view!!.findViewById<KYLHeaderView>(R.id.refreshLayout)?.refreshComplete()
        loading(false)
        adapter.setEnableLoadMore(true)
    }


    /**
     * The view type of each OrderEntity selects the layout. Types 1 and 2 share a layout and
     * differ only in the status text and the action button's behaviour set in convert, as do
     * types 4 and 5.
     */
    inner class OrderAdapter : BaseMultiItemQuickAdapter<OrderEntity, BaseViewHolder>(null) {
        /**
         * The numbers are the view types reported by each OrderEntity, and each maps to one row
         * layout.
         */
        init {
            addItemType(0, R.layout.item_order_not_paid)
            addItemType(1, R.layout.item_order_pending_receipt)
            addItemType(2, R.layout.item_order_pending_receipt)
            addItemType(3, R.layout.item_order_successful)
            addItemType(4, R.layout.item_order_cancelled)
            addItemType(5, R.layout.item_order_cancelled)
        }

        /**
         * A new nested adapter and new click listeners are created on every bind, so a recycled
         * row never keeps the previous order's products or id.
         */
        override fun convert(helper: BaseViewHolder, item: OrderEntity) {
            val recyclerView = helper.getView<RecyclerView>(R.id.order_product_list)
            val orderAdapter = OrderProductAdapter(item.orderItemList)
            // The nested product list must not scroll on its own inside the order item
            recyclerView.layoutManager = object : LinearLayoutManager(applicationContext) {
                override fun canScrollVertically(): Boolean = false
            }
            recyclerView.adapter = orderAdapter
            orderAdapter.setOnItemClickListener { _, _, _ ->
                activity.startActivity<OrderDetailsActivity>("orderId" to item.id)
            }
            // Sums the quantities of all the order's items. For example, items with quantities 2
            // and 3 give "共5件商品". The amount itself goes into a separate view on the next call.
            var totalQuantity = 0
            item.orderItemList.forEach {
                totalQuantity += it.productQuantity
            }
            helper.setText(R.id.total_number, "共${totalQuantity}件商品 合计:￥ ")

            helper.setText(R.id.total_price, item.totalAmount.toString())
            when (helper.itemViewType) {
                // For unpaid orders, cancel opens the cancel dialog, and the reminder_of_delivery
                // button starts payment with the order's id, address, hoped delivery time and
                // total amount.
                0 -> {
                    helper.setText(R.id.status_text, "代付款")
                    helper.getView<TextView>(R.id.cancel).setOnClickListener {
                        showCancelOrderDialog(item.id)
                    }
                    helper.getView<TextView>(R.id.reminder_of_delivery).setOnClickListener {
                        pay(
                            item.id,
                            item.receiverAddressId,
                            item.hopeDeliveryTime,
                            item.totalAmount
                        )
                    }
                }
                1 -> {
                    helper.setText(R.id.status_text, "备货中")
                    helper.setText(R.id.reminder_of_delivery, "查看详情")
                }
                2 -> {
                    helper.setText(R.id.status_text, "配送中")
                    helper.getView<TextView>(R.id.reminder_of_delivery).setOnClickListener {

                        // Any item whose status is not 0 counts as a refund. For example, item
                        // statuses [0, 0, 2] show the warning dialog instead of the receipt
                        // confirmation.
                        var hasRefund = false
                        item.orderItemList.forEach {
                            if (it.status != 0) hasRefund = true
                        }
                        if (hasRefund) {
                            showConfirmOrderDialog2()
                        } else {
                            showConfirmOrderDialog(item.id)
                        }

                    }
                }
                // Completed orders can be deleted, but only after the delete dialog is confirmed.
                3 -> {
                    helper.setText(R.id.status_text, "已完成")
                    helper.getView<TextView>(R.id.delete).setOnClickListener {
                        showDeleteOrderDialog(item.id)
                    }
                }
                // Types 4 and 5 only set the status label; their rows get no button listeners
                // here.
                4 -> {
                    helper.setText(R.id.status_text, "已关闭")
                }
                5 -> {
                    helper.setText(R.id.status_text, "无效订单")
                }
            }
        }

    }

    /**
     * The order's item list is passed as the adapter's initial data, so the nested list never
     * loads anything itself.
     */
    inner class OrderProductAdapter(list: List<OrderItemEntity>) :
        BaseQuickAdapter<OrderItemEntity, BaseViewHolder>(
            R.layout.item_product, list
        ) {

        override fun convert(helper: BaseViewHolder, item: OrderItemEntity) {
            loadImage(item.productPic, helper.getView<ImageView>(R.id.image))
            helper.setText(R.id.title, item.productName)
            // Joins the three spec fields with single spaces and shows a null field as empty. For
            // example, sp1 "500g" with sp2 and sp3 null gives "500g" followed by two spaces.
            helper.setText(R.id.classification, "${item.sp1 ?: ""} ${item.sp2 ?: ""} ${item.sp3 ?: ""}")
            helper.setText(R.id.price, item.productPrice.toString())
            helper.setText(R.id.quantity, "x${item.productQuantity.toString()}")
        }
    }


    /**
     * Asks whether the goods have arrived. It reuses the generic hint layout, and onShow fills in
     * its title, message and button labels. OK starts confirmOrder and dismisses the dialog
     * straight away, without waiting for the request.
     */
    internal fun showConfirmOrderDialog(orderId: Long) {
        AnyLayer.with(activity!!)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    val title = anyLayer.getView<TextView>(R.id.title)
                    val text = anyLayer.getView<TextView>(R.id.text)
                    val cancel = anyLayer.getView<TextView>(R.id.cancel)
                    val ok = anyLayer.getView<TextView>(R.id.ok)
                    cancel.text = "未收货"
                    ok.text = "已收货"
                    title.text = "提示"
                    text.text = "您是否已经收到该订单商品?"
                }

                @SuppressLint("SetTextI18n")
                override fun onDismiss(anyLayer: AnyLayer) {

                }
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator = AnimHelper.createAlphaInAnim(target)
                override fun outAnim(target: View): Animator = AnimHelper.createAlphaOutAnim(target)
            })
            .onClick(
                R.id.ok, AnyLayer.OnLayerClickListener { layer, v ->
                    confirmOrder(orderId)
                    layer.dismiss()
                }
            )
            .onClick(
                R.id.cancel, AnyLayer.OnLayerClickListener { layer, v ->
                    layer.dismiss()
                }
            )
            .show()
    }

    /**
     * Warning shown instead of the receipt confirmation when an item is in refund. Both buttons
     * only dismiss the dialog, so receipt cannot be confirmed from this path.
     */
    internal fun showConfirmOrderDialog2() {
        AnyLayer.with(activity!!)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    val title = anyLayer.getView<TextView>(R.id.title)
                    val text = anyLayer.getView<TextView>(R.id.text)
                    val cancel = anyLayer.getView<TextView>(R.id.cancel)
                    val ok = anyLayer.getView<TextView>(R.id.ok)
                    cancel.text = "取消"
                    ok.text = "确认"
                    title.text = "提示"
                    text.text = "您当前的订单中有退款中的商品，请确认后再操作?"
                }

                @SuppressLint("SetTextI18n")
                override fun onDismiss(anyLayer: AnyLayer) {

                }
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator = AnimHelper.createAlphaInAnim(target)
                override fun outAnim(target: View): Animator = AnimHelper.createAlphaOutAnim(target)
            })
            .onClick(
                R.id.ok, AnyLayer.OnLayerClickListener { layer, v ->
                    layer.dismiss()
                }
            )
            .onClick(
                R.id.cancel, AnyLayer.OnLayerClickListener { layer, v ->
                    layer.dismiss()
                }
            )
            .show()
    }


    /**
     * The loading indicator stays up until a response or error arrives. On code 200 a toast
     * appears and the list reloads from page 1, so the order shows its new state. Any other code
     * shows the server's message. A failed request only hides the indicator and shows nothing.
     */
    private fun confirmOrder(orderId: Long) {
        loading(true)
        val disposable =
            ApiServiceClient.apiService.confirmOrder(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(false)
                    if (it.code == 200) {
                        activity.toast("确认收货完成")
                        onRefresh()
                    } else {
                        activity.toast(it.message)
                    }
                }, {
                    loading(false)
                })
        addDisposable(disposable)
    }

    /**
     * Same dialog pattern as the receipt confirmation. OK calls cancelOrder with the unpaid
     * order's id and then dismisses.
     */
    internal fun showCancelOrderDialog(orderId: Long) {
        AnyLayer.with(activity!!)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    val title = anyLayer.getView<TextView>(R.id.title)
                    val text = anyLayer.getView<TextView>(R.id.text)
                    val cancel = anyLayer.getView<TextView>(R.id.cancel)
                    val ok = anyLayer.getView<TextView>(R.id.ok)
                    cancel.text = "我再想想"
                    ok.text = "确认取消"
                    title.text = "提示"
                    text.text = "好不容易选好的，确定要取消么?"
                }

                @SuppressLint("SetTextI18n")
                override fun onDismiss(anyLayer: AnyLayer) {

                }
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator = AnimHelper.createAlphaInAnim(target)
                override fun outAnim(target: View): Animator = AnimHelper.createAlphaOutAnim(target)
            })
            .onClick(
                R.id.ok, AnyLayer.OnLayerClickListener { layer, v ->
                    cancelOrder(orderId)
                    layer.dismiss()
                }
            )
            .onClick(
                R.id.cancel, AnyLayer.OnLayerClickListener { layer, v ->
                    layer.dismiss()
                }
            )
            .show()
    }

    /**
     * Follows the same response handling as confirmOrder: a toast and full reload on code 200, the
     * server message otherwise, and only the indicator hidden on error.
     */
    private fun cancelOrder(orderId: Long) {
        loading(true)
        val disposable =
            ApiServiceClient.apiService.cancelOrder(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(false)
                    if (it.code == 200) {
                        activity.toast("取消订单完成")
                        onRefresh()
                    } else {
                        activity.toast(it.message)
                    }
                }, {
                    loading(false)
                })
        addDisposable(disposable)
    }

    /**
     * Same dialog pattern. OK calls deleteOrder for a completed order and dismisses.
     */
    internal fun showDeleteOrderDialog(orderId: Long) {
        AnyLayer.with(activity!!)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    val title = anyLayer.getView<TextView>(R.id.title)
                    val text = anyLayer.getView<TextView>(R.id.text)
                    val cancel = anyLayer.getView<TextView>(R.id.cancel)
                    val ok = anyLayer.getView<TextView>(R.id.ok)
                    cancel.text = "我再想想"
                    ok.text = "删除"
                    title.text = "提示"
                    text.text = "确认删除此订单?"
                }

                @SuppressLint("SetTextI18n")
                override fun onDismiss(anyLayer: AnyLayer) {

                }
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator = AnimHelper.createAlphaInAnim(target)
                override fun outAnim(target: View): Animator = AnimHelper.createAlphaOutAnim(target)
            })
            .onClick(
                R.id.ok, AnyLayer.OnLayerClickListener { layer, v ->
                    deleteOrder(orderId)
                    layer.dismiss()
                }
            )
            .onClick(
                R.id.cancel, AnyLayer.OnLayerClickListener { layer, v ->
                    layer.dismiss()
                }
            )
            .show()
    }

    /**
     * Follows the same response handling as confirmOrder and cancelOrder. After a successful
     * delete, the reload drops the order from the list.
     */
    private fun deleteOrder(orderId: Long) {
        loading(true)
        val disposable =
            ApiServiceClient.apiService.deleteOrder(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(false)
                    if (it.code == 200) {
                        activity.toast("删除订单完成")
                        onRefresh()
                    } else {
                        activity.toast(it.message)
                    }
                }, {
                    loading(false)
                })
        addDisposable(disposable)
    }


    /**
     * Hands off to PayActivity with four extras. hopeDeliveryTime may be null. A successful
     * payment comes back to this list through the payment events handled in onEventMessage.
     */
    internal fun pay(orderId: Long, addressId: Long, hopeDeliveryTime: String?, money: Double) {
        activity.startActivity<PayActivity>("orderId" to orderId,"addressId" to addressId,"hopeDeliveryTime" to hopeDeliveryTime,"money" to money)
    }
}
