/*
 * Drives the order list, order details, refund and pay screens under Robolectric against the
 * backend that TestHost serves, and checks both what the screens show and what the API reports
 * afterwards. Each test makes a fresh member and its orders through the ShopSteps helpers. The
 * second argument of order is the status the order starts in, as the expected labels show. Screens
 * load their data on RxJava threads, so every check that depends on a reply first waits in
 * TestHost.waitUntil, which runs the main looper until the condition holds. The private helpers
 * wrap steps the tests repeat: opening details once loaded, listing visible actions, re-reading an
 * order's status and picking a refund reason.
 */
package com.valtabex.android.farmersmarket

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.valtabex.android.common.Constant
import com.valtabex.android.common.entity.OrderEntity
import com.valtabex.android.farmersmarket.ui.my.order.OrderActivity
import com.valtabex.android.farmersmarket.ui.my.order.OrderDetailsActivity
import com.valtabex.android.farmersmarket.ui.my.order.OrderFragment
import com.valtabex.android.farmersmarket.ui.my.order.refund.ApplyRefundActivity
import com.valtabex.android.farmersmarket.ui.my.order.refund.ApplyRefundDetailsActivity
import com.valtabex.android.farmersmarket.ui.my.order.refund.ApplyRefundFragment
import com.valtabex.android.farmersmarket.ui.my.order.refund.ApplyRefundListActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.PayActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class OrderJobsTest : ShopSteps() {
    /**
     * A getter, so each use asks Robolectric for the application of the sandbox the current test
     * runs in.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Waits until the order number matches, so callers never read the empty layout shown before
     * the details reply arrives.
     */
    private fun details(o: OrderEntity): OrderDetailsActivity {
        val d = start(OrderDetailsActivity::class.java, Intent(app, OrderDetailsActivity::class.java).putExtra("orderId", o.id))
        TestHost.waitUntil { text(d, R.id.order_number) == o.orderSn }
        return d
    }

    /**
     * Keeps the fixed order cancel, delete, pay, receipt and drops both GONE and INVISIBLE
     * buttons, so expected lists must use that order; an unpaid order gives cancel_button then
     * pay_button.
     */
    private fun actions(d: Activity) = listOf(R.id.cancel_button, R.id.del_button, R.id.pay_button, R.id.receipt_button)
        .filter { d.findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * Reads the status straight from the API; the nullable cast turns an order that no longer
     * exists into null, which is what the delete check expects.
     */
    private fun status(o: OrderEntity) = (api.getOrderDetails(o.id).blockingFirst().data as OrderEntity?)?.status

    /** Picks reason [i]: a tap before the reasons have arrived asks for them again and opens no dialog. */
    private fun reason(apply: Activity, i: Int) {
        // The tap is repeated on every poll because a tap made before the reasons arrive only asks
        // for them again; the loop ends once the layer holds the reason list.
        TestHost.waitUntil { click(apply, R.id.reasonSelectLayout); layer(apply).findViewById<View>(R.id.reasonList) != null }
        rows(layer(apply), R.id.reasonList).row(i).performClick()
    }

    /**
     * Only the first page of ten is read; the !! makes a null entry fail the test at once.
     */
    private fun refunds() = api.getRefundList(1, 10).blockingFirst().data.list.map { it!! }

    @Test
    fun ordersByStatusTabOpenDetailsPayAgainCallService() {
        // The returned address is given to every order of this test, so all four belong to one
        // member.
        val addr = member()
        val unpaid = order(addr, 0, "菠菜" to 6)
        order(addr, 1, "生菜" to 5)
        order(addr, 2, "香蕉" to 3)
        order(addr, 3, "土鸡蛋" to 2)
        val screen = start(OrderActivity::class.java)
        // Maps each tab's "type" argument to its list, so tabs are found by the statuses they
        // filter and not by their position.
        fun lists() = screen.supportFragmentManager.fragments.filterIsInstance<OrderFragment>()
            .associate { it.arguments!!.getString("type") to rows(it.view!!, R.id.recyclerView) }
        // Waits for all four tabs, not just the first, because each tab fills its list from its
        // own request.
        TestHost.waitUntil { lists().size == 4 && lists().values.all { it.count() > 0 } }
        // The "1,2" tab holds both the paid and the delivering order, so it counts 2, while the
        // unfiltered "" tab counts all 4.
        assertEquals(mapOf("" to 4, "0" to 1, "1,2" to 2, "3" to 1), lists().mapValues { it.value.count() })
        val all = lists().getValue("")
        // The labels place the unpaid order in row 3, which the following checks use.
        assertEquals(listOf("已完成", "配送中", "备货中", "代付款"), (0..3).map { text(all.row(it), R.id.status_text) })
        assertEquals("共6件商品 合计:￥ " to "21.0", text(all.row(3), R.id.total_number) to text(all.row(3), R.id.total_price))
        all.row(3).performClick()
        val d = next(screen, OrderDetailsActivity::class.java)
        TestHost.waitUntil { text(d, R.id.order_number) == unpaid.orderSn }
        assertEquals("待付款" to "王五", text(d, R.id.statusText) to text(d, R.id.name))
        click(d, R.id.pay_button)
        val pay = shadowOf(d).nextStartedActivity
        assertEquals(PayActivity::class.java.name to unpaid.id, pay.component!!.className to pay.getLongExtra("orderId", 0))
        // The pay screen opened from that intent shows the order's own total, and the list still
        // has 4 orders, so paying an existing order adds none.
        assertEquals("21.0" to 4, text(start(PayActivity::class.java, pay), R.id.money) to api.getOrderList("", 1, 10).blockingFirst().data.list.size)
        // The call-service tap dials Constant.SERVICE_PHONE, so it is loaded from the settings API
        // before the tap.
        Constant.SERVICE_PHONE = api.getSettingInfo().blockingFirst().data.servicePhone
        click(d, R.id.callServiceLayout)
        val dial = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:4008001234"), dial.action to dial.data)
        // Cancelling from the list row asks for confirmation in a dialog layer, which the next
        // step confirms.
        click(all.row(3), R.id.cancel)
        click(layer(screen), R.id.ok)
        TestHost.waitUntil { text(all.row(3), R.id.status_text) == "已关闭" }
        // The order goes from status 0 to 4 and the row label changes without reopening the
        // screen.
        assertEquals("取消订单完成" to 4, toast() to status(unpaid))
    }

    @Test
    fun orderStatusDecidesTheActions() {
        val addr = member()
        val unpaid = order(addr, 0, "菠菜" to 6)
        val paid = order(addr, 1, "生菜" to 5)
        val delivering = order(addr, 2, "香蕉" to 3)
        val received = order(addr, 3, "土鸡蛋" to 2)
        // Refund buttons are checked separately below because they depend on the status in a
        // different way from the order actions.
        val expected = listOf(
            Triple(unpaid, "待付款", listOf(R.id.cancel_button, R.id.pay_button)),
            Triple(paid, "备货中", listOf(R.id.receipt_button)),
            Triple(delivering, "配送中", listOf(R.id.receipt_button)),
            Triple(received, "交易成功", listOf(R.id.del_button))
        )
        for ((o, label, buttons) in expected) {
            val d = details(o)
            assertEquals(label to buttons, text(d, R.id.statusText) to actions(d))
            // Only the paid and the delivering order offer a refund per line.
            val refundable = if (o === paid || o === delivering) View.VISIBLE else View.GONE
            assertEquals(refundable, rows(d, R.id.recyclerView).row(0).findViewById<View>(R.id.request_refund_button).visibility)
        }
        assertEquals("李师傅", text(details(delivering), R.id.deliveryUserName))
        val d = details(unpaid)
        click(d, R.id.cancel_button)
        click(layer(d), R.id.ok)
        TestHost.waitUntil { text(d, R.id.statusText) == "已关闭" }
        // After cancelling, deletion is the only action left and the backend holds status 4.
        assertEquals(listOf(R.id.del_button) to 4, actions(d) to status(unpaid))
        click(d, R.id.del_button)
        click(layer(d), R.id.ok)
        // Deleting closes the details screen, after which the API returns no order.
        TestHost.waitUntil { d.isFinishing }
        assertEquals(null, status(unpaid))
        val r = details(delivering)
        click(r, R.id.receipt_button)
        click(layer(r), R.id.ok)
        TestHost.waitUntil { text(r, R.id.statusText) == "交易成功" }
        // Confirming receipt moves the delivering order from 2 to 3 and leaves only delete.
        assertEquals(listOf(R.id.del_button) to 3, actions(r) to status(delivering))
        // Started without an orderId extra, the screen finishes and says the order does not exist.
        val missing = start(OrderDetailsActivity::class.java)
        TestHost.waitUntil { missing.isFinishing }
        assertEquals("订单不存在", toast())
    }

    @Test
    fun anInvalidOrderIsListed() {
        val o = order(member(), 0, "菠菜" to 6)
        // The admin endpoint changes the order on the backend directly, with no screen involved.
        TestHost.post("admin/order/invalid?orderId=${o.id}")
        // The first OrderFragment is used; its single row is this member's only order.
        val all = start(OrderActivity::class.java).supportFragmentManager.fragments.filterIsInstance<OrderFragment>()[0]
        TestHost.waitUntil { rows(all.view!!, R.id.recyclerView).count() == 1 }
        assertEquals("无效订单", text(rows(all.view!!, R.id.recyclerView).row(0), R.id.status_text))
    }

    @Test
    fun refundAnItemWithReasonTextAndPhotoThenCancelIt() {
        val o = order(member(), 1, "菠菜" to 6, "生菜" to 2)
        val d = details(o)
        click(rows(d, R.id.recyclerView).row(0), R.id.request_refund_button)
        // Each io task runs on a new thread that has interrupted itself first, so the request made
        // while the refund screen starts fails; the handler is cleared in finally, so later
        // requests run normally.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { r -> Thread { Thread.currentThread().interrupt(); r.run() }.start() } }
        val apply = try { next(d, ApplyRefundActivity::class.java) } finally { RxJavaPlugins.setIoSchedulerHandler(null) }
        TestHost.waitUntil { toast() == "获取退款原因失败" }
        // After the failure this tap fetches the reasons again, so reason() below finds them.
        click(apply, R.id.reasonSelectLayout)
        assertEquals("￥8.4", text(apply, R.id.moneyText))
        // Submitting without a reason is refused before any request.
        click(apply, R.id.submit)
        assertEquals("请选择退款原因", toast())
        reason(apply, 3)
        assertEquals("不想要了", text(apply, R.id.refundText))
        apply.findViewById<EditText>(R.id.refundInstructions).setText("叶子发黄")
        // Granting storage and camera permissions first lets the image tap go straight to the
        // picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The last child of the image box is the tile that opens the picker, as the GET_CONTENT
        // intent checked next shows.
        apply.findViewById<ViewGroup>(R.id.imageBox).let { it.getChildAt(it.childCount - 1) }.performClick()
        val pick = shadowOf(apply).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // 64 bytes with values 0 to 63, compared byte for byte with what the backend serves back.
        val photo = File(app.cacheDir, "leaf.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(apply).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        click(apply, R.id.submit)
        TestHost.waitUntil { apply.isFinishing }
        // The line refunded is 生菜, so row 0 of the details list shows the order's second line.
        val refund = refunds().single()
        assertEquals(listOf("申请成功", "生菜", "不想要了", "叶子发黄"), listOf(toast(), refund.productName, refund.reason, refund.description))
        assertEquals(photo.readBytes().toList(), URL(refund.proofPics).readBytes().toList())
        // Index 4 opens the order screen on its refund tab.
        val screen = start(OrderActivity::class.java, Intent(app, OrderActivity::class.java).putExtra("index", 4))
        // Nullable all the way, because the refund fragment and its view exist only some time
        // after the screen starts.
        fun list() = screen.supportFragmentManager.fragments.firstOrNull { it is ApplyRefundFragment }?.view?.findViewById<RecyclerView>(R.id.recyclerView)
        TestHost.waitUntil { list()?.count() == 1 }
        val list = list()!!
        assertEquals("待处理" to "8.4", text(list.row(0), R.id.status_text) to text(list.row(0), R.id.all_price))
        list.row(0).performClick()
        val shown = next(screen, ApplyRefundDetailsActivity::class.java)
        TestHost.waitUntil { text(shown, R.id.refundReason) == "不想要了" }
        // One image is listed because exactly one photo was picked.
        assertEquals("待处理" to 1, text(shown, R.id.statusText) to rows(shown, R.id.imageListView).count())
        click(shown, R.id.confirm_button)
        TestHost.waitUntil { shown.isFinishing && list.count() == 0 }
        // Cancelling the application returns every line of the order to item status 0.
        assertEquals(0, api.getOrderDetails(o.id).blockingFirst().data.orderItemList.count { it.status != 0 })
    }

    @Test
    fun refundTheWholeOrderBlocksReceipt() {
        // Status 2 is a delivering order, which still offers receipt and refunds.
        val o = order(member(), 2, "菠菜" to 6, "生菜" to 2)
        val d = details(o)
        click(rows(d, R.id.recyclerView).row(1), R.id.request_refund_button)
        val apply = next(d, ApplyRefundActivity::class.java)
        click(apply, R.id.edit)
        val pick = next(apply, ApplyRefundListActivity::class.java)
        val lines = rows(pick, R.id.recyclerView)
        TestHost.waitUntil { lines.count() == 2 }
        // Two taps on the checkbox leave nothing selected, so confirm is refused with a toast.
        click(pick, R.id.all_checkbox)
        click(pick, R.id.all_checkbox)
        click(pick, R.id.confirm)
        assertEquals("至少添加一件商品", toast())
        // Tapping the surrounding layout selects both lines.
        click(pick, R.id.allCheckLayout)
        click(pick, R.id.confirm)
        // The selection is handed back through the static ApplyRefundActivity.refundProductList.
        assertEquals(true to 2, pick.isFinishing to ApplyRefundActivity.refundProductList.size)
        // The refund screen takes up the new selection when it resumes, as the amount checked next
        // shows.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(apply); callActivityOnResume(apply) }
        // 29.4 is the two lines together: 21.0 for six 菠菜 plus 8.4 for two 生菜.
        assertEquals("￥29.4", text(apply, R.id.moneyText))
        reason(apply, 0)
        click(apply, R.id.submit)
        TestHost.waitUntil { apply.isFinishing }
        assertEquals(setOf("菠菜", "生菜"), refunds().map { it.productName }.toSet())
        val again = details(o)
        assertEquals("29.4" to "29.4", text(again, R.id.totalPayment) to text(again, R.id.refundAmount))
        assertEquals(View.VISIBLE, rows(again, R.id.recyclerView).row(0).findViewById<View>(R.id.check_refund_button).visibility)
        // With refunds pending, receipt first asks for confirmation.
        click(again, R.id.receipt_button)
        assertEquals("您当前的订单中有退款中的商品，请确认后再操作?", text(layer(again), R.id.text))
        click(layer(again), R.id.ok)
        // Even after confirming, the status stays 2 while refunds are pending.
        assertEquals(2, status(o))
        // The backend handles the 生菜 application with status 3, which the details below show as
        // 已拒绝.
        TestHost.post("admin/returnApply/handle?id=${refunds().first { it.productName == "生菜" }.id}&status=3")
        click(rows(again, R.id.recyclerView).row(0), R.id.check_refund_button)
        val shown = next(again, ApplyRefundDetailsActivity::class.java)
        TestHost.waitUntil { text(shown, R.id.statusText) == "已拒绝" }
        // A handled application offers the service button but no longer the confirm button.
        assertEquals(View.VISIBLE to View.GONE, shown.findViewById<View>(R.id.service_button).visibility to shown.findViewById<View>(R.id.confirm_button).visibility)
    }
}
