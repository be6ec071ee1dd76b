/*
 * Shows one order's details and lets the user act on it according to the order's status. getData
 * fetches the order by the "orderId" intent extra and stores it in orderEntity. It then redraws
 * the receiver block, refund totals, status block, action buttons and item list. It runs from
 * onCreate, every onResume, on PUSH_ORDER events, and after each successful confirm, cancel or
 * delete. Each action follows the same path: a confirmation dialog, then an API call, then an
 * ORDER_REFRESH event and a reload. The button listeners and the inner Adapter read orderEntity
 * when they run, so they see the most recently loaded order.
 */
package com.valtabex.android.farmersmarket.ui.my.order

import android.annotation.SuppressLint
import android.animation.Animator
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.base.BaseResultEntity
import com.valtabex.android.common.callPhone
import com.valtabex.android.common.entity.OrderEntity
import com.valtabex.android.common.entity.OrderItemEntity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loading
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.toArrayList
import com.valtabex.android.common.utils.Arith
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.my.order.refund.ApplyRefundActivity
import com.valtabex.android.farmersmarket.ui.my.order.refund.ApplyRefundDetailsActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.PayActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_order_details.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import per.goweii.anylayer.AnimHelper
import per.goweii.anylayer.AnyLayer

class OrderDetailsActivity : BaseActivity() {
    /**
     * Assigned only in getData's success callback, and each reload replaces it. The click
     * listeners read it at tap time, and the Adapter reads it at bind time.
     */
    lateinit var orderEntity: OrderEntity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setStatusBar(toolbar)
        registerEvent()

        back_layout.setOnClickListener { finish() }

        getData()

        // These listeners are set once, but they read orderEntity.id only when tapped, so they act
        // on the latest loaded order.
        cancel_button.setOnClickListener {
            showCancelOrderDialog(orderEntity.id)
        }

        del_button.setOnClickListener {
            showDeleteOrderDialog(orderEntity.id)
        }

        pay_button.setOnClickListener {
            // All four values come from the current orderEntity and are passed on unchanged to
            // PayActivity through pay.
            pay(orderEntity.id, orderEntity.receiverAddressId, orderEntity.hopeDeliveryTime, orderEntity.totalAmount)
        }

        receipt_button.setOnClickListener {
            // Any item with a non-zero status sets the flag. For example, item statuses [0, 1]
            // give true, and an empty item list leaves it false.
            var isRefund = false
            for (item in orderEntity.orderItemList) {
                if (item.status != 0) {
                    isRefund = true
                }
            }
            // With no such item the user gets the real confirm-receipt dialog. Otherwise a notice
            // dialog appears whose buttons only dismiss, so receipt cannot be confirmed while any
            // item's status is non-zero.
            if (!isRefund) {
                showConfirmOrderDialog(orderEntity.id)
            } else {
                showConfirmOrderDialog2()
            }
        }
    }

    /**
     * Runs on the main thread, so getData can touch views directly. Only PUSH_ORDER triggers a
     * reload; every other event state is ignored here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(event: EventMessage) {
        when (event.state) {
            EventMessage.EventState.PUSH_ORDER -> {
                getData()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        getData()
    }

    /**
     * Shows the loading indicator, then requests the order on an IO thread and handles the result
     * on the main thread. A missing extra requests order id 0. Any failure, including a network
     * error, hides the indicator, toasts the not-found message and finishes the activity.
     */
    @SuppressLint("SetTextI18n")
    private fun getData() {
        loading(true, "加载中...")
        val disposable = ApiServiceClient.apiService
            .getOrderDetails(this.intent.getLongExtra("orderId", 0))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loading(false)
                // Stored before any view is drawn, so the listeners and the adapter created below
                // work against this response.
                orderEntity = it.data
                name.text = orderEntity.receiverName
                // Province, city, region and detail address are joined with single spaces in that
                // fixed order.
                address.text =
                    orderEntity.receiverProvince + " " + orderEntity.receiverCity + " " + orderEntity.receiverRegion + " " + orderEntity.receiverDetailAddress
                phoneNumber.text = orderEntity.receiverPhone
                // Only items with status 1 count toward the refund amount, each as its
                // productPrice times its productQuantity. Throws if a status-1 item has a null
                // productPrice.
                var sum = 0.0
                var haveRefund = false
                for (item in orderEntity.orderItemList) {
                    if (item.status == 1) {
                        sum = Arith.add(sum, Arith.mul(item.productPrice!!, item.productQuantity))
                        haveRefund = true
                    }
                }
                // Example: one item with status 1, price 12.5 and quantity 2, plus one item with
                // status 0, gives sum 25.0. Both rows then show, with totalAmount and 25.0. Items
                // with status 2 are not added, so an order whose items are only status 2 hides
                // both rows.
                if (haveRefund) {
                    totalPaymentLayout.visibility = View.VISIBLE
                    refundAmountLayout.visibility = View.VISIBLE
                    totalPayment.text = orderEntity.totalAmount.toString()
                    refundAmount.text = sum.toString()
                } else {
                    totalPaymentLayout.visibility = View.GONE
                    refundAmountLayout.visibility = View.GONE
                }
                order_number.text = orderEntity.orderSn
                create_time.text = orderEntity.createTime

                // Each branch sets the delivery-time or payment-time row, the four action buttons,
                // the status label and the icon. A status outside 0..5 matches no branch, so those
                // views keep whatever the previous load or the layout set.
                when (orderEntity.status) {
                    // Awaiting payment: only cancel and pay are offered, and the hoped-for
                    // delivery time is shown.
                    0 -> {
                        estimatedDeliveryTimeLayout.visibility = View.VISIBLE
                        actualPaymentLayout.visibility = View.GONE

                        estimatedDeliveryTime.text = orderEntity.hopeDeliveryTime

                        cancel_button.visibility = View.VISIBLE
                        del_button.visibility = View.GONE
                        pay_button.visibility = View.VISIBLE
                        receipt_button.visibility = View.GONE

                        statusText.text = "待付款"
                        loadImage(R.mipmap.icon_order_status_not_pay, statusImage)
                    }
                    // Statuses 1 and 2 differ only in label. Both offer confirm receipt, and the
                    // Adapter also allows per-item refund requests only in these two statuses.
                    1 -> {
                        estimatedDeliveryTimeLayout.visibility = View.VISIBLE
                        actualPaymentLayout.visibility = View.GONE

                        estimatedDeliveryTime.text = orderEntity.hopeDeliveryTime

                        cancel_button.visibility = View.GONE
                        del_button.visibility = View.GONE
                        pay_button.visibility = View.GONE
                        receipt_button.visibility = View.VISIBLE

                        statusText.text = "备货中"
                        loadImage(R.mipmap.icon_order_status_shipped, statusImage)
                    }
                    2 -> {
                        estimatedDeliveryTimeLayout.visibility = View.VISIBLE
                        actualPaymentLayout.visibility = View.GONE

                        estimatedDeliveryTime.text = orderEntity.hopeDeliveryTime

                        cancel_button.visibility = View.GONE
                        del_button.visibility = View.GONE
                        pay_button.visibility = View.GONE
                        receipt_button.visibility = View.VISIBLE

                        statusText.text = "配送中"
                        loadImage(R.mipmap.icon_order_status_shipped, statusImage)
                    }
                    // Statuses 3 and 4 show receiveTime in actual_payment instead of the delivery
                    // time, and offer only delete.
                    3 -> {
                        estimatedDeliveryTimeLayout.visibility = View.GONE
                        actualPaymentLayout.visibility = View.VISIBLE

                        actual_payment.text = orderEntity.receiveTime

                        cancel_button.visibility = View.GONE
                        del_button.visibility = View.VISIBLE
                        pay_button.visibility = View.GONE
                        receipt_button.visibility = View.GONE

                        statusText.text = "交易成功"
                        loadImage(R.mipmap.icon_order_status_pay_successful, statusImage)
                    }
                    4 -> {
                        estimatedDeliveryTimeLayout.visibility = View.GONE
                        actualPaymentLayout.visibility = View.VISIBLE

                        actual_payment.text = orderEntity.receiveTime

                        cancel_button.visibility = View.GONE
                        del_button.visibility = View.VISIBLE
                        pay_button.visibility = View.GONE
                        receipt_button.visibility = View.GONE

                        statusText.text = "已关闭"
                        loadImage(R.mipmap.icon_order_status_cancelled, statusImage)
                    }
                    // actual_payment is not written in this branch, so it keeps text from an
                    // earlier load or the layout default. INVISIBLE hides del_button but keeps its
                    // space, unlike GONE.
                    5 -> {
                        estimatedDeliveryTimeLayout.visibility = View.GONE
                        actualPaymentLayout.visibility = View.VISIBLE

                        cancel_button.visibility = View.GONE
                        del_button.visibility = View.INVISIBLE
                        pay_button.visibility = View.GONE
                        receipt_button.visibility = View.GONE

                        statusText.text = "无效订单"
                        loadImage(R.mipmap.icon_order_status_cancelled, statusImage)
                    }
                }

                // The name is shown, but tapping it dials deliveryUserPhone. A blank name hides
                // the whole row, and a later load with a name shows it again.
                if (!orderEntity.deliveryUserName.isNullOrBlank()) {
                    deliveryUserNameLayout.visibility = View.VISIBLE
                    deliveryUserName.text = orderEntity.deliveryUserName
                    deliveryUserName.setOnClickListener {
                        callPhone(orderEntity.deliveryUserPhone)
                    }
                } else {
                    deliveryUserNameLayout.visibility = View.GONE
                }

                // Always dials Constant.SERVICE_PHONE. Re-setting the listener on each reload just
                // replaces the previous one.
                callServiceLayout.setOnClickListener {
                    callPhone(Constant.SERVICE_PHONE)
                }

                // A new layout manager and adapter are built on every load, so the list is rebuilt
                // from the fresh orderItemList rather than updating the old adapter.
                recyclerView.layoutManager = LinearLayoutManager(this)
                recyclerView.adapter = Adapter(orderEntity.orderItemList)
                //不设置试图获取焦点
                recyclerView.isFocusable = false
                // actualPayment is a different view from actual_payment used above. payAmount is
                // written here for every status.
                actualPayment.text = orderEntity.payAmount.toString()
            }, {
                loading(false)
                toast("订单不存在")
                finish()
            })
        addDisposable(disposable)
    }

    /**
     * Inner, so it can read orderEntity.status and start activities. Binds one row of
     * R.layout.item_order_product per OrderItemEntity in the list it was built with.
     */
    inner class Adapter(list: List<OrderItemEntity>) : BaseQuickAdapter<OrderItemEntity, BaseViewHolder>(
        R.layout.item_order_product,
        list
    ) {
        override fun convert(helper: BaseViewHolder, item: OrderItemEntity) {
            loadImage(item.productPic, helper.getView<ImageView>(R.id.image))
            helper.setText(R.id.title, item.productName)
            // A null spec becomes an empty string, but both separating spaces stay. Only sp1 =
            // "Red" renders as "Red" followed by two spaces.
            helper.setText(
                R.id.specAndQuantity,
                (item.sp1 ?: "") + " " + (item.sp2 ?: "") + " " + (item.sp3 ?: "")
            )
            // productPrice is nullable, as the !! above shows, so a null price is rendered as the
            // text "null".
            helper.setText(R.id.price, item.productPrice.toString())
            helper.setText(R.id.quantity, "x" + item.productQuantity.toString())

            val checkRefundButton = helper.getView<TextView>(R.id.check_refund_button)
            val requestRefundButton = helper.getView<TextView>(R.id.request_refund_button)

            // Passes the tapped item and a copy of the adapter's whole data list, so the refund
            // screen sees every item in the order.
            requestRefundButton.setOnClickListener {
                startActivity<ApplyRefundActivity>(
                    "refundProduct" to item,
                    "refundAllProductList" to data.toArrayList()
                )
            }
            checkRefundButton.setOnClickListener {
                // Sends the item's own id under the key "orderId", together with isOrderDetail =
                // true.
                startActivity<ApplyRefundDetailsActivity>("isOrderDetail" to true, "orderId" to item.id)
            }

            // Items with status 1 or 2 always show only the check button. Other items get a
            // request button only while the order status is 1 or 2, with check INVISIBLE to keep
            // the row spacing. For example, an item with status 0 in an order with status 3 shows
            // neither button.
            when (item.status) {
                1 -> {
                    requestRefundButton.visibility = View.GONE
                    checkRefundButton.visibility = View.VISIBLE
                }
                2 -> {
                    requestRefundButton.visibility = View.GONE
                    checkRefundButton.visibility = View.VISIBLE
                }
                else -> {
                    if (orderEntity.status == 1 || orderEntity.status == 2) {
                        requestRefundButton.visibility = View.VISIBLE
                        checkRefundButton.visibility = View.INVISIBLE
                    } else {
                        requestRefundButton.visibility = View.GONE
                        checkRefundButton.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Builds a centered dialog from the shared hint layout with a fade in and out. Its texts are
     * filled in onShow each time it appears. OK calls confirmOrder and then dismisses; cancel only
     * dismisses.
     */
    private fun showConfirmOrderDialog(orderId: Long) {
        val layer = AnyLayer.with(this)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    anyLayer.getView<TextView>(R.id.title).text = "提示"
                    anyLayer.getView<TextView>(R.id.text).text = "您是否已经收到该订单商品?"
                    anyLayer.getView<TextView>(R.id.cancel).text = "未收货"
                    anyLayer.getView<TextView>(R.id.ok).text = "已收货"
                }

                override fun onDismiss(anyLayer: AnyLayer) {
                }
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator {
                    return AnimHelper.createAlphaInAnim(target)
                }

                override fun outAnim(target: View): Animator {
                    return AnimHelper.createAlphaOutAnim(target)
                }
            })
            .onClick(R.id.ok, AnyLayer.OnLayerClickListener { layer, _ ->
                //确认订单
                confirmOrder(orderId)
                layer.dismiss()
            })
            .onClick(R.id.cancel, AnyLayer.OnLayerClickListener { layer, _ ->
                layer.dismiss()
            })

        layer.show()
    }

    /**
     * Same layout and animation as the confirm dialog, but it only tells the user that items are
     * in refund. Both buttons just dismiss, and no request is made.
     */
    private fun showConfirmOrderDialog2() {
        val layer = AnyLayer.with(this)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    anyLayer.getView<TextView>(R.id.title).text = "提示"
                    anyLayer.getView<TextView>(R.id.text).text = "您当前的订单中有退款中的商品，请确认后再操作?"
                    anyLayer.getView<TextView>(R.id.cancel).text = "取消"
                    anyLayer.getView<TextView>(R.id.ok).text = "确认"
                }

                override fun onDismiss(anyLayer: AnyLayer) {
                }
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator {
                    return AnimHelper.createAlphaInAnim(target)
                }

                override fun outAnim(target: View): Animator {
                    return AnimHelper.createAlphaOutAnim(target)
                }
            })
            .onClick(R.id.ok, AnyLayer.OnLayerClickListener { layer, _ ->
                layer.dismiss()
            })
            .onClick(R.id.cancel, AnyLayer.OnLayerClickListener { layer, _ ->
                layer.dismiss()
            })

        layer.show()
    }

    /**
     * A code of 200 counts as success: it toasts, posts ORDER_REFRESH with an empty payload and
     * reloads this screen. Any other code toasts the server's message. A thrown error only hides
     * the loading indicator, with no message shown.
     */
    private fun confirmOrder(id: Long) {
        loading(true)
        val disposable = ApiServiceClient.apiService.confirmOrder(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ entity: BaseResultEntity<String> ->
                loading(false)
                // The reload is what swaps the buttons over, for example from confirm receipt to
                // delete once the status reaches 3.
                if (entity.code == 200) {
                    toast("确认收货完成")
                    postEvent(EventMessage.EventState.ORDER_REFRESH, "")
                    getData()
                } else {
                    toast(entity.message)
                }
            }, {
                loading(false)
            })
        addDisposable(disposable)
    }

    /**
     * Same dialog pattern as the confirm dialog. OK calls cancelOrder, and "think again" only
     * dismisses.
     */
    private fun showCancelOrderDialog(orderId: Long) {
        val layer = AnyLayer.with(this)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    anyLayer.getView<TextView>(R.id.title).text = "提示"
                    anyLayer.getView<TextView>(R.id.text).text = "好不容易选好的，确定要取消么?"
                    anyLayer.getView<TextView>(R.id.cancel).text = "我再想想"
                    anyLayer.getView<TextView>(R.id.ok).text = "确认取消"
                }

                override fun onDismiss(anyLayer: AnyLayer) {
                }
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator {
                    return AnimHelper.createAlphaInAnim(target)
                }

                override fun outAnim(target: View): Animator {
                    return AnimHelper.createAlphaOutAnim(target)
                }
            })
            .onClick(R.id.ok, AnyLayer.OnLayerClickListener { layer, _ ->
                cancelOrder(orderId)
                layer.dismiss()
            })
            .onClick(R.id.cancel, AnyLayer.OnLayerClickListener { layer, _ ->
                layer.dismiss()
            })

        layer.show()
    }

    /**
     * Same result handling as confirmOrder: 200 means toast, ORDER_REFRESH and reload. Otherwise
     * the server message is toasted, and errors only hide the indicator.
     */
    private fun cancelOrder(id: Long) {
        loading(true)
        val disposable = ApiServiceClient.apiService.cancelOrder(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ entity: BaseResultEntity<String> ->
                loading(false)
                if (entity.code == 200) {
                    toast("取消订单完成")
                    postEvent(EventMessage.EventState.ORDER_REFRESH, "")
                    // After a successful cancel the reload redraws the buttons for whatever status
                    // the server now returns.
                    getData()
                } else {
                    toast(entity.message)
                }
            }, {
                loading(false)
            })
        addDisposable(disposable)
    }

    /**
     * Same dialog pattern. OK calls deleteOrder, and the other button only dismisses.
     */
    private fun showDeleteOrderDialog(orderId: Long) {
        val layer = AnyLayer.with(this)
            .contentView(R.layout.dialog_ios_hint_layout)
            .backgroundColorRes(R.color.dialog_bg)
            .gravity(Gravity.CENTER)
            .onVisibleChangeListener(object : AnyLayer.OnVisibleChangeListener {
                @SuppressLint("SetTextI18n")
                override fun onShow(anyLayer: AnyLayer) {
                    anyLayer.getView<TextView>(R.id.title).text = "提示"
                    anyLayer.getView<TextView>(R.id.text).text = "确认删除此订单?"
                    anyLayer.getView<TextView>(R.id.cancel).text = "我再想想"
                    anyLayer.getView<TextView>(R.id.ok).text = "删除"
                }

                override fun onDismiss(anyLayer: AnyLayer) {
                }
            })
            .contentAnim(object : AnyLayer.IAnim {
                override fun inAnim(target: View): Animator {
                    return AnimHelper.createAlphaInAnim(target)
                }

                override fun outAnim(target: View): Animator {
                    return AnimHelper.createAlphaOutAnim(target)
                }
            })
            .onClick(R.id.ok, AnyLayer.OnLayerClickListener { layer, _ ->
                deleteOrder(orderId)
                layer.dismiss()
            })
            .onClick(R.id.cancel, AnyLayer.OnLayerClickListener { layer, _ ->
                layer.dismiss()
            })

        layer.show()
    }

    /**
     * Same result handling as cancelOrder.
     */
    private fun deleteOrder(id: Long) {
        loading(true)
        val disposable = ApiServiceClient.apiService.deleteOrder(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ entity: BaseResultEntity<String> ->
                loading(false)
                if (entity.code == 200) {
                    toast("删除订单完成")
                    postEvent(EventMessage.EventState.ORDER_REFRESH, "")
                    // Reloads the deleted order by the same id. If that request fails, getData's
                    // error branch toasts and closes this screen.
                    getData()
                } else {
                    toast(entity.message)
                }
            }, {
                loading(false)
            })
        addDisposable(disposable)
    }

    /**
     * Only opens PayActivity, with the order id, address id, hoped-for delivery time and amount
     * under the keys shown. No request is made here, and this screen refreshes through onResume
     * when the user returns.
     */
    private fun pay(orderId: Long, addressId: Long, deliveryTime: String, money: Double) {
        startActivity<PayActivity>(
            "orderId" to orderId,
            "addressId" to addressId,
            "hopeDeliveryTime" to deliveryTime,
            "money" to money
        )
    }
}
