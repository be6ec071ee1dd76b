/*
 * Exercises the pay screen against the backend from TestHost, with the Alipay result set through
 * the static PayTask.resultStatus and WeChat replies delivered to WXPayEntryActivity as intents.
 * payScreen plays the confirm screen: it fills ShoppingCartFragment.productList, starts
 * PayActivity for a new member's address and waits until its order request is answered. An order
 * counts as paid only once the backend gets a pay notify, posted by the tests through
 * TestHost.post. Tests then check the screen that follows, the toasts and the order status the API
 * reports.
 */
package com.valtabex.android.farmersmarket

import android.content.Intent
import android.os.Bundle
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayResp
import com.valtabex.android.farmersmarket.ui.my.order.OrderDetailsActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.PayActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.PayStatusActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.ShoppingCartFragment
import com.valtabex.android.farmersmarket.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PayJobsTest : ShopSteps() {
    @After
    fun unpaid() {
        PayTask.resultStatus = "6001"
    }

    /** The pay screen as the confirm screen opens it, for the cart holding [lines]; waits until its order is made (or refused). */
    private fun payScreen(vararg lines: Pair<String, Int>): PayActivity {
        // Each call makes a new member, so its order list starts empty.
        val addressId = member()
        // The pay screen takes its lines from this static list, so it is cleared first to drop
        // lines left by an earlier call.
        ShoppingCartFragment.productList.apply { clear(); addAll(cart(*lines)) }
        val pay = start(PayActivity::class.java, Intent(RuntimeEnvironment.getApplication(), PayActivity::class.java)
            .putExtra("addressId", addressId).putExtra("hopeDeliveryTime", day(1) + " 08:00-10:00"))
        // The order request shows a progress dialog; once it stops showing, the order has been
        // made or refused.
        TestHost.waitUntil { !spinning() }
        return pay
    }

    private fun orders() = api.getOrderList("", 1, 10).blockingFirst().data.list

    /**
     * No dialog at all also counts as not spinning.
     */
    private fun spinning() = ShadowDialog.getLatestDialog()?.isShowing == true

    /** A pay reply the way WeChat hands it to the app and its SDK's handleIntent reads it. */
    private fun weChatReply(code: Int): WXPayEntryActivity {
        // The error code is written into the Bundle by PayResp.toBundle, the form handleIntent
        // reads it back from.
        val extras = Bundle().also { PayResp().apply { errCode = code }.toBundle(it) }
        return start(WXPayEntryActivity::class.java, Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity::class.java)
            .putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", "pay").putExtra("_mmessage_sdkVersion", 1).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("pay", 1, "com.tencent.mm")))
    }

    @Test
    fun alipayPaysTheOrderMadeFromTheCart() {
        val pay = payScreen("菠菜" to 3, "生菜" to 1, "小白菜" to 2)
        assertEquals("20.3", text(pay, R.id.money))
        val order = orders().single()
        // The order holds exactly the cart's SKUs, compared sorted because the line order may
        // differ.
        assertEquals(ShoppingCartFragment.productList.map { it.productSkuId }.sorted(), order.orderItemList.map { it.productSkuId }.sorted())
        // The new order is unpaid and the member's cart on the backend is empty.
        assertEquals(0 to 0, order.status to api.getCartList().blockingFirst().data.size)
        click(pay, R.id.alipayLayout)
        // Set before the tap, since the pay call reads it when the tap runs.
        PayTask.resultStatus = "9000"
        click(pay, R.id.pay)
        // Polls the backend directly with its own ten-second deadline, without running the main
        // looper, until the app has recorded Alipay as the pay type; the notify below is sent only
        // after that.
        val end = System.currentTimeMillis() + 10000
        while (api.getOrderDetails(order.id).blockingFirst().data.payType != 1) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // The notify is what marks the order paid; only then does the pay screen close.
        TestHost.post("pay/notify?orderId=${order.id}&payType=1")
        TestHost.waitUntil { pay.isFinishing }
        val status = next(pay, PayStatusActivity::class.java)
        assertEquals("支付成功", text(status, R.id.payText))
        click(status, R.id.lookOrder)
        val details = next(status, OrderDetailsActivity::class.java)
        // The details screen shows the status 1 label once the paid order loads.
        TestHost.waitUntil { text(details, R.id.statusText) == "备货中" }
        assertEquals(order.orderSn, text(details, R.id.order_number))
    }

    @Test
    fun unpaidAnswersLeaveTheOrderUnpaid() {
        val pay = payScreen("菠菜" to 6)
        click(pay, R.id.alipayLayout)
        // With the reset result status, the tap leaves the screen open and starts nothing.
        click(pay, R.id.pay)
        TestHost.waitUntil { !spinning() }
        assertEquals(false to null, pay.isFinishing to shadowOf(pay).nextStartedActivity)
        PayTask.resultStatus = "9000"
        // With the new status the screen moves on, but without a notify the backend still holds
        // status 0, so it reports failure.
        click(pay, R.id.pay)
        TestHost.waitUntil { pay.isFinishing }
        assertEquals("支付失败", text(next(pay, PayStatusActivity::class.java), R.id.payText))
        assertEquals(0, orders().single().status)
        // A fresh member with a single 菠菜 in the cart gets the order refused: the screen closes,
        // and that member has no orders.
        val small = payScreen("菠菜" to 1)
        assertEquals(Triple("订单生成失败", true, 0), Triple(toast(), small.isFinishing, orders().size))
    }

    @Test
    fun weChatPayReplyReachesThePayScreen() {
        val pay = payScreen("菠菜" to 6)
        // The notify goes first, so the order is paid when the reply arrives.
        TestHost.post("pay/notify?orderId=${orders().single().id}&payType=2")
        val reply = weChatReply(0)
        // The entry screen finishes as soon as it has handled the reply.
        assertEquals(true, reply.isFinishing)
        TestHost.waitUntil { pay.isFinishing }
        assertEquals("支付成功", text(next(pay, PayStatusActivity::class.java), R.id.payText))
    }

    @Test
    fun weChatPayErrorsKeepThePayScreen() {
        val pay = payScreen("菠菜" to 6)
        // Each error code gives its own toast, while the pay screen stays open.
        for ((code, message) in listOf(-2 to "支付取消", -1 to "支付失败 -1", -3 to "支付失败 other")) {
            click(pay, R.id.pay)
            // The tap shows the progress dialog, and each reply must dismiss it.
            assertEquals(true, spinning())
            val reply = weChatReply(code)
            assertEquals(Triple(message, true, false), Triple(toast(), reply.isFinishing, spinning()))
        }
        // None of the error replies paid the order.
        assertEquals(false to 0, pay.isFinishing to orders().single().status)
        TestHost.post("pay/notify?orderId=${orders().single().id}&payType=2")
        click(pay, R.id.pay)
        settle()
        // After the notify has paid the order, another tap ends in the failure toast with no
        // dialog left showing.
        assertEquals("支付失败" to false, toast() to spinning())
    }
}
