/*
 * Shows the result of a payment as success or failure, chosen by the boolean "payStatus" extra, by
 * setting the title, message and icon together. Every exit (the back area, the home button and the
 * order button) posts a BACK_HOME event before closing, so subscribers such as
 * ShoppingCartActivity close as well; the order button also opens OrderDetailsActivity for the
 * "orderId" extra.
 */
package com.valtabex.android.farmersmarket.ui.shoppingcart

import android.os.Bundle

import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.ui.my.order.OrderDetailsActivity

import kotlinx.android.synthetic.main.activity_pay_status.*
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.startActivity

/**
 *  @description... 支付状态提示页
 */

class PayStatusActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_status)

        // The back area does exactly what backHome does below.
        back_layout.setOnClickListener {_->
            postEvent(EventMessage.EventState.BACK_HOME, "")
            finish()
        }

        //订单id
        val orderId = intent.getLongExtra("orderId",0L)

        // A missing "payStatus" extra defaults to false, so the page then shows the failure state.
        if( intent.getBooleanExtra("payStatus",false) ){
            action_bar_title.text = "支付成功"
            payText.text = "支付成功"
            payImg.backgroundResource = R.mipmap.icon_pay_ok
        }else{
            action_bar_title.text = "支付失败"
            payText.text = "支付失败"
            payImg.backgroundResource = R.mipmap.icon_pay_err
        }

        backHome.setOnClickListener {_->
            postEvent(EventMessage.EventState.BACK_HOME, "")
            finish()
        }

        // finish() only schedules closing, so the order screen below still starts. orderId is 0
        // when no orderId extra was passed.
        lookOrder.setOnClickListener {_->
            postEvent(EventMessage.EventState.BACK_HOME, "")
            finish()
            //查看订单
            startActivity<OrderDetailsActivity>("orderId" to orderId)
        }
    }
}
