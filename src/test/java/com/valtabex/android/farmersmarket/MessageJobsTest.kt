/*
 * Robolectric tests of the message screen, which shows notices in two tabs backed by
 * MessageFragment instances: system notices in the first tab and order notices in the second.
 * cancelledOrders creates the data through ApiServiceClient. A new member with an address places
 * orders and cancels them, and each cancellation yields one order notice. list finds a tab's
 * RecyclerView by its fragment's type argument. Notices load asynchronously, so the tests wait on
 * adapter sizes.
 */
package com.valtabex.android.farmersmarket

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bramevan.mall.model.AmsNotice
import com.bramevan.mall.model.UmsMemberReceiveAddress
import com.chad.library.adapter.base.BaseQuickAdapter
import com.valtabex.android.common.toRequestBody
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.my.message.MessageActivity
import com.valtabex.android.farmersmarket.ui.my.message.MessageFragment
import com.valtabex.android.farmersmarket.ui.my.order.OrderDetailsActivity
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
    private val api get() = ApiServiceClient.apiService

    private fun layout(rv: RecyclerView, height: Int) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, height)
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** [n] orders of a fresh member, each cancelled: one order notice each. */
    private fun cancelledOrders(n: Int): List<Long> {
        TestHost.newMember()
        // A default address is added once and reused by every order.
        val address = UmsMemberReceiveAddress().apply {
            name = "李四"; phoneNumber = "13912345678"; province = "江苏省"; city = "南京市"; region = "玄武区"; detailAddress = "中山路1号"; defaultStatus = 1
        }.let { api.addAddress(it.toRequestBody()).blockingFirst().data }
        // Orders use the first new product with this name and its first SKU.
        val cherry = api.getNewProductList().blockingFirst().data.first { it.name == "智利车厘子" }
        return (1..n).map {
            // Each pass adds one unit to the cart, orders exactly that cart line and cancels the
            // order, then returns the order ids in creation order.
            val line = api.addProductToCart(cherry.id, cherry.skuStockList[0].id, 1).blockingFirst().data!!
            val order = api.generateOrder(address.id, 1, "今天 08:00-10:00", line.id.toString()).blockingFirst().data.order
            api.cancelOrder(order.id).blockingFirst()
            order.id
        }
    }

    /**
     * Returns null until the fragment whose type argument equals tab exists and has a view, so
     * callers poll it inside waitUntil.
     */
    private fun list(screen: MessageActivity, tab: Int): RecyclerView? = screen.supportFragmentManager.fragments
        .filterIsInstance<MessageFragment>().find { it.arguments!!.getInt("type") == tab }?.view?.findViewById(R.id.recyclerView)

    @Test
    fun systemAndOrderNoticesAndAnOrderNoticeOpensTheOrder() {
        val order = cancelledOrders(1).single()
        val controller = Robolectric.buildActivity(MessageActivity::class.java).setup()
        val screen = controller.get()
        fun count(tab: Int) = (list(screen, tab)?.adapter as? BaseQuickAdapter<*, *>)?.data?.size
        // The system tab must load two notices and the order tab one.
        TestHost.waitUntil { count(0) == 2 && count(1) == 1 }
        val system = allRows(list(screen, 0)!!)
        assertEquals(listOf("配送时间调整", "欢迎使用"), system.map { text(it, R.id.type) })
        // System rows show a fixed source line in place of an order number, hide the image, and
        // start nothing when clicked.
        assertEquals("来自系统消息", text(system[0], R.id.orderSn))
        assertEquals(View.GONE, system[0].findViewById<View>(R.id.image).visibility)
        system[0].performClick()
        assertEquals(null, shadowOf(screen).nextStartedActivity)
        @Suppress("UNCHECKED_CAST")
        (list(screen, 0)!!.adapter as BaseQuickAdapter<AmsNotice, *>).setNewData(api.getNoticeList(0, 1, 1, 10).blockingFirst().data.list)
        assertEquals(View.VISIBLE, allRows(list(screen, 0)!!)[0].findViewById<View>(R.id.image).visibility)

        (screen.findViewById<ViewGroup>(R.id.tabLayout).getChildAt(1)).performClick()
        // Clicking the second tab must move the pager to page 1.
        assertEquals(1, screen.findViewById<ViewPager>(R.id.viewPager).currentItem)
        val row = allRows(list(screen, 1)!!).single()
        assertEquals(listOf("订单已取消", "您的订单已取消"), listOf(text(row, R.id.type), text(row, R.id.title)))
        assertEquals(true, text(row, R.id.orderSn).startsWith("订单编号: 20"))
        // An order row must open OrderDetailsActivity with orderId set to the cancelled order's
        // id.
        row.performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(OrderDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(order, next.getLongExtra("orderId", 0))
        controller.destroy()
    }

    @Test
    fun orderNoticesComeTenAPageAndARefreshStartsAgain() {
        cancelledOrders(12)
        val controller = Robolectric.buildActivity(MessageActivity::class.java).setup()
        // Twelve notices arrive ten per page. The first load stops at 10, scrolling past the end
        // loads the other 2, and pull-to-refresh reloads from the first page, which leaves 10.
        TestHost.waitUntil { list(controller.get(), 1)?.adapter?.itemCount == 10 }
        val rv = list(controller.get(), 1)!!
        // At 300 pixels high, rows lie off screen, so the scroll reaches the end and asks for the
        // next page.
        layout(rv, 300)
        rv.scrollBy(0, 100000)
        TestHost.waitUntil { rv.adapter!!.itemCount == 12 }
        (rv.parent as PtrFrameLayout).autoRefresh()
        TestHost.waitUntil { rv.adapter!!.itemCount == 10 }
        controller.destroy()
    }
}
