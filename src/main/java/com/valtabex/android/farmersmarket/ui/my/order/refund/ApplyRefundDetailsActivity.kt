/*
 * Shows the details of one refund application and lets the user withdraw it while it is still
 * pending. The activity reads "isOrderDetail" and "orderId" from its intent. Each time it resumes,
 * it fetches the refund record on an IO thread and fills the status, product, reason, time and
 * proof-image views on the main thread. The status code decides which of the service and confirm
 * buttons is visible. The confirm button calls cancelRefund with the record id, which on a 200
 * reply posts an ORDER_REFRESH event and closes the screen.
 */
package com.valtabex.android.farmersmarket.ui.my.order.refund

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View

import com.valtabex.android.common.Constant
import com.valtabex.android.common.callPhone
import com.valtabex.android.common.getDateOfSecond
import com.valtabex.android.common.loadImage
import com.valtabex.android.common.loading
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.imageloader.ImageAdapter
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_apply_refund_details.*

import org.jetbrains.anko.toast

class ApplyRefundDetailsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_refund_details)
        setStatusBar(toolbar)


        service_button.setOnClickListener {
            callPhone(this, Constant.SERVICE_PHONE)
        }
        back_layout.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Loading in onResume rather than onCreate reloads the record whenever the screen returns
        // to the foreground, so the status and buttons follow any change made meanwhile.
        getData()
    }

    private fun cancelRefund(applyId: Long) {
        loading(this, true, "正在撤销...")
        addDisposable(
            ApiServiceClient.apiService.cancelRefund(applyId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(this, false)
                    // Only code 200 counts as success. Any other reply keeps the screen open and
                    // shows the server message, while a stream error just hides the spinner with
                    // no message.
                    if (it.code == 200) {
                        postEvent(EventMessage.EventState.ORDER_REFRESH, "")
                        finish()
                    } else {
                        toast(it.message)
                    }
                }, {
                    loading(this, false)
                })
        )
    }

    @SuppressLint("SetTextI18n")
    private fun getData() {
        // The flag picks the endpoint that receives the id: when set, orderId goes to
        // getRefundDetailsOfOrderItem, otherwise to getRefundDetails. A missing orderId is sent as
        // 0.
        val observable = if (intent.getBooleanExtra("isOrderDetail", false)) {

            ApiServiceClient.apiService.getRefundDetailsOfOrderItem(intent.getLongExtra("orderId", 0))
        } else {
            ApiServiceClient.apiService.getRefundDetails(intent.getLongExtra("orderId", 0))
        }
        addDisposable(
            observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val data = it.data
                    // Status 0 is the only state that shows the cancel button. Statuses 1 and 2
                    // show the same text and hide both buttons, and 3 shows the service button.
                    // Any other value leaves the text and buttons as the layout or an earlier load
                    // set them.
                    when (data.status) {
                        0 -> {
                            statusText.text = "待处理"
                            service_button.visibility = View.GONE
                            confirm_button.visibility = View.VISIBLE
                        }
                        1 -> {
                            statusText.text = "退款成功"
                            service_button.visibility = View.GONE
                            confirm_button.visibility = View.GONE
                        }
                        2 -> {
                            statusText.text = "退款成功"
                            service_button.visibility = View.GONE
                            confirm_button.visibility = View.GONE
                        }
                        3 -> {
                            statusText.text = "已拒绝"
                            service_button.visibility = View.VISIBLE
                            confirm_button.visibility = View.GONE
                        }
                    }
                    money.text = data.returnAmount.toString()
                    loadImage(data.productPic, image)
                    productName.text = data.productName
                    // Null spec values print as empty, so with only sp1 = "Red" the text becomes
                    // "Red" followed by two spaces.
                    findViewById<android.widget.TextView>(R.id.params).text = "${data.sp1 ?: ""} ${data.sp2 ?: ""} ${data.sp3 ?: ""}"
                    price.text = "${data.productPrice}"
                    amount.text = "x" + data.productCount
                    refundReason.text = data.reason
                    applyTime.text = getDateOfSecond(data.createTime)
                    // Proof pictures arrive as one comma-separated string, so "a.jpg,b.jpg" gives
                    // two cells in a three-column grid, and a string without a comma becomes one
                    // item. A null or blank string leaves the grid without an adapter.
                    if (!data.proofPics.isNullOrBlank()) {
                        val adapter = ImageAdapter()
                        val list = mutableListOf<String>()
                        imageListView.layoutManager = GridLayoutManager(this, 3)
                        imageListView.adapter = adapter
                        if (data.proofPics.contains(",")) {
                            list.addAll(data.proofPics.split(","))
                        } else {
                            list.add(data.proofPics)
                        }
                        adapter.setNewData(list)
                    }
                    // The listener is bound again on every load so that it captures the id of the
                    // record just fetched.
                    confirm_button.setOnClickListener {
                        cancelRefund(data.id)
                    }
                }, {
                    // Any failure, from the network or from reading the reply, is reported as a
                    // missing order and closes the activity.
                    toast("订单不存在")
                    finish()
                })
        )
    }
}
