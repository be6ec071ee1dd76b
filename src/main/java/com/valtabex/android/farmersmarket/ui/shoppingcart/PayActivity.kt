/*
 * Runs the payment screen for an order, either creating the order from the shopping cart or paying
 * again for an existing one. With no orderId extra, it totals ShoppingCartFragment.productList,
 * builds the id list and asks the server to generate the order. With an orderId, it takes the
 * amount from the money extra. The pay button fetches payment data for the chosen method and
 * passes it to the Alipay or WeChat helper. Success arrives later as an EventBus message, which
 * leads to a server check of the result.
 */
package com.valtabex.android.farmersmarket.ui.shoppingcart

import android.os.Bundle
import com.valtabex.android.common.Constant
import com.valtabex.android.common.aliPay
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.doubleScale2
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loading
import com.valtabex.android.common.pay.WxConfig
import com.valtabex.android.common.wechatPay
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_pay.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class PayActivity: GreenActionBarActivity() {

    private var orderId = 0L
    private var addressId = 0L
    private lateinit var iwxapi: IWXAPI
    private var hopeDeliveryTime = ""
    private var ids = ""
    /**
     * 1 selects Alipay and 2 selects WeChat, and the default 2 matches the WeChat box checked at
     * start.
     */
    private var payType = 2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        setActionBarTitle("确认付款")

        iwxapi = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APP_ID)
        // The WeChat API is registered here so that wechatPay can use iwxapi later.
        iwxapi.registerApp(Constant.WECHAT_APP_ID)
        registerEvent()

        orderId = intent.getLongExtra("orderId", 0) //订单编号
        addressId = intent.getLongExtra("addressId", 0)
        hopeDeliveryTime = intent.getStringExtra("hopeDeliveryTime")

        wechatCheckbox.isChecked = true

        // Each row and its checkbox set the same state, which keeps exactly one of the two boxes
        // checked.
        wechatLayout.setOnClickListener {
            payType = 2
            wechatCheckbox.isChecked = true
            alipayCheckbox.isChecked = false
        }
        wechatCheckbox.setOnClickListener {
            payType = 2
            wechatCheckbox.isChecked = true
            alipayCheckbox.isChecked = false
        }
        alipayLayout.setOnClickListener {
            payType = 1
            wechatCheckbox.isChecked = false
            alipayCheckbox.isChecked = true
        }
        alipayCheckbox.setOnClickListener {
            payType = 1
            wechatCheckbox.isChecked = false
            alipayCheckbox.isChecked = true
        }

        // generateOrder runs during onCreate, so the order is created with the default payType 2.
        if (0L == orderId) { //订单编号为0
            initPrice()
            //先生成订单
            generateOrder()
        } else { // 重新支付
            money.text = intent.getDoubleExtra("money", 0.0).toString()
        }

        pay.setOnClickListener {
            // While orderId is still 0, which is the case until generateOrder replies, the button
            // does nothing.
            if (0L != orderId) {
                payAgain()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(message: EventMessage) {
        when (message.state) {
            EventMessage.EventState.WECHAT_PAY_SUCCESS, EventMessage.EventState.ALI_PAY_SUCCESS, EventMessage.EventState.PAY_SUCCESS -> {
                payResult()
            }
            // On a payment error only the spinner from payAgain is hidden, and the screen stays
            // open for another try.
            EventMessage.EventState.WECHAT_PAY_ERROR, EventMessage.EventState.ALI_PAY_ERROR -> loading(false)
            else -> {
            }
        }
    }

    private fun initPrice() {
        var totalPrice = 0.0
        val sb = StringBuilder()
        for (item in ShoppingCartFragment.productList) {
            //计算需要支付的金额
            totalPrice += (item.price.toDouble() * item.quantity.toDouble()).doubleScale2()
            sb.append(item.id.toString())
            // A comma follows every item except one whose id equals the last item's id, so ids 3,
            // 7 and 9 give "3,7,9".
            if (item.id != ShoppingCartFragment.productList.last().id) {
                sb.append(",")
            }
        }
        ids = sb.toString()
        money.text = totalPrice.doubleScale2().toString()
    }

    private fun generateOrder() {
        loading(true)
        val disposable = ApiServiceClient.apiService.generateOrder(addressId, payType, hopeDeliveryTime, ids)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loading(false)
                // Storing the new id enables the pay button and makes payAgain and payResult use
                // this order.
                orderId = it.data.order.id
                postEvent(EventMessage.EventState.GENERATE_ORDER_SUCCESS, orderId)
            }, {
                loading(false)
                toast("订单生成失败")
                finish()
            })
        addDisposable(disposable)
    }

    private fun payAgain() {
        loading(true, "正在支付...")
        val disposable = (if (payType == 1) ApiServiceClient.apiService.aliPay(orderId) else ApiServiceClient.apiService.weixinPay(orderId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The spinner is not hidden here and stays up until onEventMessage receives a
                // success or error event.
                when (payType) {
                    1 -> {
                        aliPay(activity = this, orderInfo = (it.data as String))
                    }
                    2 -> {
                        wechatPay(iwxapi, (it.data as WxConfig))
                    }
                }

            }, {
                // A failed request, or a refused one whose missing data fails the cast above, ends
                // the spinner so the user can pay again.
                loading(false)
                toast("支付失败")
            })
        addDisposable(disposable)
    }

    private fun payResult() {
        val disposable = ApiServiceClient.apiService.payResult(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loading(false)
                // The screen closes before PayStatusActivity starts with the result data and the
                // order id. On failure the spinner is only hidden and the screen stays open.
                finish()
                startActivity<PayStatusActivity>("payStatus" to it.data, "orderId" to orderId)
            }, {
                loading(false)
            })
        addDisposable(disposable)
    }

}
