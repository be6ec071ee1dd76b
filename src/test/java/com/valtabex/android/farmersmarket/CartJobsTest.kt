/*
 * ShopSteps gives the cart tests their setup and screen helpers. member, address, cart and order
 * create server state through ApiServiceClient and the backend's TestHost.post routes. start
 * records every controller so close can tear them down, and next opens whatever a screen launched.
 * CartJobsTest covers the cart tab, the minimum-amount rule on the cart screen, and the
 * confirm-order screen with and without an address. The static ShoppingCartFragment.productList
 * carries the settled lines into ConfirmOrderActivity.
 */
package com.valtabex.android.farmersmarket

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.bramevan.mall.model.UmsMemberReceiveAddress
import com.bramevan.mall.portal.domain.CartItemDetail
import com.chad.library.adapter.base.BaseQuickAdapter
import com.valtabex.android.common.Constant
import com.valtabex.android.common.entity.OrderEntity
import com.valtabex.android.common.toRequestBody
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.MainActivity
import com.valtabex.android.farmersmarket.ui.my.address.AddressListActivity
import com.valtabex.android.farmersmarket.ui.my.address.AddressNewActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.ConfirmOrderActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.PayActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.ShoppingCartActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.ShoppingCartFragment
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Base of the cart, pay, order and push tests: setup through the app's own ApiService and the backend's test routes, screen handling. */
abstract class ShopSteps {
    /**
     * A getter, so each use reads the current ApiServiceClient.apiService.
     */
    protected val api get() = ApiServiceClient.apiService
    private val started = mutableListOf<ActivityController<*>>()

    /** A fresh logged-in member with one (default) address; returns the address id. */
    fun member(): Long {
        TestHost.newMember()
        return address("王五")
    }

    /**
     * defaultStatus is left unset; the address added by member is still used as the default below.
     * Returns the server-assigned id.
     */
    fun address(who: String): Long = api.addAddress(toRequestBody(UmsMemberReceiveAddress().apply {
        name = who; phoneNumber = "13900001111"; province = "广东省"; city = "深圳市"; region = "南山区"; detailAddress = "科技路2号"
    })).blockingFirst().data.id

    /** Puts [lines] (product name to quantity) in the cart; returns the cart as the app lists it. */
    fun cart(vararg lines: Pair<String, Int>): List<CartItemDetail> {
        for ((name, n) in lines) {
            // Searches by name on page 1 with size 10, then takes the exact name match. It throws
            // if that product is not in the first page.
            val p = api.getProductList(name, null, 0, 1, 10).blockingFirst().data.list.first { it.name == name }
            // Always uses the product's first SKU.
            api.addProductToCart(p.id, p.skuStockList[0].id, n).blockingFirst()
        }
        // Returns the whole cart, including lines added earlier.
        return api.getCartList().blockingFirst().data
    }

    /** An order of [lines] brought to [status] (0 unpaid, 1 paid, 2 delivering, 3 received) the way the backend gets there. */
    fun order(addressId: Long, status: Int, vararg lines: Pair<String, Int>): OrderEntity {
        // cart returns the whole cart, so any earlier lines join the order too.
        val ids = cart(*lines).joinToString(",") { it.id.toString() }
        val o = api.generateOrder(addressId, 2, "2030-01-01 08:00-10:00", ids).blockingFirst().data.order
        // The steps add up: status 2 pays and delivers but does not confirm, and status 3 also
        // confirms receipt.
        if (status >= 1) TestHost.post("pay/notify?orderId=${o.id}&payType=2")
        if (status >= 2) TestHost.post("admin/order/deliver?orderId=${o.id}")
        if (status >= 3) api.confirmOrder(o.id).blockingFirst()
        return o
    }

    /**
     * A date offset from today; for example 1 gives tomorrow's yyyy-MM-dd, matching the date part
     * of hopeDeliveryTime.
     */
    fun day(offset: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time)

    /** The member lets the app locate the phone (MainActivity asks at start). */
    @Before
    fun allowLocation() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * The controller is recorded before setup, so close still handles one whose setup throws.
     */
    fun <T : Activity> start(c: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(c, intent).also { started += it }.setup().get()

    /** Starts the activity [from] started last, which must be a [c]. */
    fun <T : Activity> next(from: Activity, c: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        // The safe calls let a missing intent fail the assertion instead of throwing a
        // NullPointerException.
        assertEquals(c.name, intent?.component?.className)
        return start(c, intent)
    }

    /** Destroys what the test started, so it gets no later test's events. */
    @After
    fun close() {
        // Newest first. runCatching lets one failing lifecycle step skip only that controller, and
        // clear makes the list ready for the next test.
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    fun text(v: View, id: Int): String = v.findViewById<TextView>(id).text.toString()
    /**
     * Searching from the decor view also finds views in the layers added over the content.
     */
    fun text(a: Activity, id: Int) = text(a.window.decorView, id)
    fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()
    fun click(a: Activity, id: Int) = click(a.window.decorView, id)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The dialog layer shown last over [a]. */
    fun layer(a: Activity): View = (a.window.decorView as ViewGroup).let { it.getChildAt(it.childCount - 1) }

    /**
     * Null when the product is not in the cart.
     */
    fun quantity(name: String) = api.getCartList().blockingFirst().data.find { it.productName == name }?.quantity

    fun rows(v: View, id: Int): RecyclerView = v.findViewById(id)
    fun rows(a: Activity, id: Int) = rows(a.window.decorView, id)

    /**
     * Counts the adapter's data rather than the laid-out children.
     */
    fun RecyclerView.count() = (adapter as BaseQuickAdapter<*, *>).data.size

    /**
     * A RecyclerView binds only the positions it shows, so this scrolls first and waits for the
     * holder.
     */
    fun RecyclerView.row(i: Int): View {
        scrollToPosition(i)
        TestHost.waitUntil { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
}

@RunWith(RobolectricTestRunner::class)
class CartJobsTest : ShopSteps() {
    @Test
    fun cartTabChecksChangesDeletesAndSettles() {
        member()
        cart("菠菜" to 2, "生菜" to 1)
        // Zeroed, so the wait below can see the screen set the minimum to 20.0.
        Constant.MIN_PAY_MONEY = 0.0
        val main = start(MainActivity::class.java)
        // Child 2 is the cart tab.
        main.findViewById<ViewGroup>(R.id.tabLayout).getChildAt(2).performClick()
        val tab = main.supportFragmentManager.fragments.first { it is ShoppingCartFragment }.view!!
        val list = rows(tab, R.id.recyclerView)
        TestHost.waitUntil { list.count() == 2 && Constant.MIN_PAY_MONEY == 20.0 }
        assertEquals("共2件宝贝", text(tab, R.id.amount))
        // Row 1 is spinach; the lettuce added later is listed first.
        val spinach = list.row(1)
        assertEquals("菠菜", text(spinach, R.id.title))
        click(spinach, R.id.checkbox)
        // Two spinach at 3.5 each total 7.0. Checking all adds one lettuce at 4.2, giving 11.2.
        assertEquals("7.0", text(tab, R.id.total_money))
        click(tab, R.id.all_checkbox)
        assertEquals("11.2" to "结算(2)", text(tab, R.id.total_money) to text(tab, R.id.settle_or_delete))
        // Spinach goes 3, 4, 5, 4, 5 with lettuce fixed at 4.2; for example 5 × 3.5 + 4.2 = 21.7.
        for ((button, n, total) in listOf(Triple(R.id.item_plus, 3, "14.7"), Triple(R.id.item_plus, 4, "18.2"), Triple(R.id.item_plus, 5, "21.7"), Triple(R.id.item_less, 4, "18.2"), Triple(R.id.item_plus, 5, "21.7"))) {
            click(list.row(1), button)
            // Waits for both the on-screen total and the server quantity.
            TestHost.waitUntil { text(tab, R.id.total_money) == total && quantity("菠菜") == n }
        }
        click(tab, R.id.settle_or_delete)
        next(main, ConfirmOrderActivity::class.java)
        // Settling fills the static productList with the checked lines in list order.
        assertEquals(listOf("生菜" to 1, "菠菜" to 5), ShoppingCartFragment.productList.map { it.productName to it.quantity })
        click(tab, R.id.manageLayout)
        // Manage mode turns the button into delete with the checked count.
        assertEquals("删除(2)", text(tab, R.id.settle_or_delete))
        click(tab, R.id.settle_or_delete)
        TestHost.waitUntil { text(tab, R.id.amount) == "共0件宝贝" }
        assertEquals(0, api.getCartList().blockingFirst().data.size)
    }

    @Test
    fun cartTotalAgainstTheMinimumAmount() {
        member()
        cart("胡萝卜" to 1, "菠菜" to 5, "生菜" to 3)
        Constant.MIN_PAY_MONEY = 20.0
        val screen = start(ShoppingCartActivity::class.java)
        val list = rows(screen, R.id.recyclerView)
        TestHost.waitUntil { list.count() == 3 }
        val gap = screen.findViewById<View>(R.id.differencePriceLayout)
        click(screen, R.id.settle_or_delete)
        assertEquals("请选择商品" to View.GONE, toast() to gap.visibility)
        click(list.row(0), R.id.checkbox)
        // Row 0 is 3 lettuce: 3 × 4.2 = 12.6, which leaves 20 − 12.6 = 7.4 short of the minimum.
        assertEquals("12.6" to "￥7.4", text(screen, R.id.total_money) to text(screen, R.id.differencePrice))
        assertEquals(View.VISIBLE, gap.visibility)
        click(list.row(0), R.id.checkbox)
        click(list.row(1), R.id.checkbox)
        click(list.row(2), R.id.checkbox)
        // Spinach 17.5 plus carrot 2.5 reach exactly 20.0, and an exact match already hides the
        // shortfall.
        assertEquals("20.0" to View.GONE, text(screen, R.id.total_money) to gap.visibility)
        click(list.row(0), R.id.checkbox)
        // Checking every row checks the all box, and unchecking one row clears it.
        assertEquals(true, screen.findViewById<CheckBox>(R.id.all_checkbox).isChecked)
        click(list.row(0), R.id.checkbox)
        assertEquals(false, screen.findViewById<CheckBox>(R.id.all_checkbox).isChecked)
        click(list.row(2), R.id.checkbox)
        assertEquals("17.5" to View.VISIBLE, text(screen, R.id.total_money) to gap.visibility)
        click(screen, R.id.manageLayout)
        assertEquals("删除(1)", text(screen, R.id.settle_or_delete))
        click(screen, R.id.manageLayout)
        click(list.row(2), R.id.item_less)
        // Carrot is at 1, so decreasing is refused.
        assertEquals("数量超出范围", toast())
        list.row(2).findViewById<EditText>(R.id.buy_quantity).setText("0")
        // A typed 0 is refused and reset to 1.
        assertEquals("数量超出范围" to "1", toast() to text(list.row(2), R.id.buy_quantity))
        list.row(1).findViewById<EditText>(R.id.buy_quantity).setText("201")
        settle()
        // 201 is refused for lack of stock; the quantity returns to 5 and the total stays 17.5.
        assertEquals(Triple("库存不足", "5", "17.5"), Triple(toast(), text(list.row(1), R.id.buy_quantity), text(screen, R.id.total_money)))
        click(list.row(0), R.id.delete_button)
        // Deletes row 0, the lettuce, through the confirm dialog.
        click(layer(screen), R.id.ok)
        TestHost.waitUntil { list.count() == 2 }
        assertEquals("共2件宝贝", text(screen, R.id.amount))
        assertEquals(listOf("菠菜", "胡萝卜"), api.getCartList().blockingFirst().data.map { it.productName })
        click(screen, R.id.backLayout)
        assertEquals(true, screen.isFinishing)
    }

    @Test
    fun confirmOrderTakesDefaultOrChosenAddressAndDeliveryTime() {
        member()
        val other = address("赵六")
        // Set directly, as settling from the cart would.
        ShoppingCartFragment.productList.apply { clear(); addAll(cart("菠菜" to 6)) }
        val confirm = start(ConfirmOrderActivity::class.java)
        TestHost.waitUntil { text(confirm, R.id.name) == "王五" }
        // Six spinach at 3.5 total 21.0. The address parts are joined without separators.
        assertEquals("广东省深圳市南山区科技路2号" to "21.0", text(confirm, R.id.address) to text(confirm, R.id.total_amount))
        click(confirm, R.id.submit_order)
        assertEquals("请选择配送时间", toast())
        click(confirm, R.id.address_layout)
        val book = next(confirm, AddressListActivity::class.java)
        val addresses = rows(book, R.id.recycler_view)
        TestHost.waitUntil { addresses.count() == 2 }
        // Row 1 is the second address added; tapping it selects it for the confirm screen.
        addresses.row(1).performClick()
        assertEquals("赵六", text(confirm, R.id.name))
        click(confirm, R.id.selectDeliveryTime)
        val times = layer(confirm)
        // Day index 1 is tomorrow and slot index 1 is the second slot.
        rows(times, R.id.delivery_time_day_list).row(1).performClick()
        rows(times, R.id.delivery_time_list).row(1).performClick()
        click(times, R.id.finish_button)
        assertEquals("明日 10:00-12:00", text(confirm, R.id.deliveryTime))
        click(confirm, R.id.submit_order)
        val pay = shadowOf(confirm).nextStartedActivity
        assertEquals(PayActivity::class.java.name, pay.component!!.className)
        // `to` binds looser than +, so the pair is the address id and tomorrow's date followed by
        // the time.
        assertEquals(other to day(1) + " 10:00-12:00", pay.getLongExtra("addressId", 0) to pay.getStringExtra("hopeDeliveryTime"))
    }

    @Test
    fun confirmOrderWithoutAddressOffersToAddOne() {
        TestHost.newMember()
        ShoppingCartFragment.productList.apply { clear(); addAll(cart("菠菜" to 6)) }
        val confirm = start(ConfirmOrderActivity::class.java)
        // Waits until a layer appears above the content once the empty address list has loaded.
        TestHost.waitUntil { (confirm.window.decorView as ViewGroup).childCount > 1 }
        click(confirm, R.id.submit_order)
        assertEquals("请添加收货地址", toast())
        assertEquals("您还没有添加收货地址, 是否现在添加地址?", text(layer(confirm), R.id.text))
        click(layer(confirm), R.id.ok)
        val new = next(confirm, AddressNewActivity::class.java)
        new.findViewById<EditText>(R.id.name).setText("王小明")
        new.findViewById<EditText>(R.id.mobile).setText("13912345678")
        new.findViewById<TextView>(R.id.area).text = "江苏省 南京市 玄武区"
        new.findViewById<TextView>(R.id.address).text = "中山路1号"
        click(new, R.id.right_text)
        TestHost.waitUntil { new.isFinishing }
        // With an address added, only the missing delivery time blocks submitting.
        click(confirm, R.id.submit_order)
        assertEquals("请选择配送时间", toast())
        // Cleared so the next tap must load the times again. The first tap fetches them and the
        // second shows the dialog.
        confirm.deliveryTimeList.clear()
        click(confirm, R.id.selectDeliveryTime)
        TestHost.waitUntil { confirm.deliveryTimeList.isNotEmpty() }
        click(confirm, R.id.selectDeliveryTime)
        assertEquals(3, rows(layer(confirm), R.id.delivery_time_day_list).count())
    }
}
