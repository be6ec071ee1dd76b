/*
 * Drives the catalogue screens end to end under Robolectric against the test backend: keyword
 * search, the category tab and its child lists, product details with SKU choice, paging, and
 * logged-out redirects. Each test opens a screen with start(...) from Screens and triggers clicks
 * or editor actions. It then calls settle(), so the app's requests and their replies finish before
 * anything is read. Results are read from three places: the rows on screen, the backend cart
 * through cart(), and the next queued intent through nextStarted(). Most tests begin with
 * TestHost.newMember(), and the cart checks such as cart().single() rely on that to see only what
 * the test itself added.
 */
package com.valtabex.android.farmersmarket

import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.bramevan.mall.model.PmsProductCategory
import com.bramevan.mall.portal.domain.StockProduct
import com.chad.library.adapter.base.BaseQuickAdapter
import com.valtabex.android.common.Constant
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.MainActivity
import com.valtabex.android.farmersmarket.ui.homepage.SearchActivity
import com.valtabex.android.farmersmarket.ui.login.LoginActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.ShoppingCartActivity
import com.valtabex.android.farmersmarket.ui.sort.ProductDetailsActivity
import com.valtabex.android.farmersmarket.ui.sort.SortChildActivity
import com.valtabex.android.farmersmarket.ui.sort.SortFragment
import com.youth.banner.Banner
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Search, categories, product details, and paging. */
@RunWith(RobolectricTestRunner::class)
class CatalogueJobsTest : Screens() {
    /**
     * Returns the adapter's own backing list, not a copy, so writing into it (as the rebind test
     * does) changes what the next bind shows. The cast is unchecked, so a wrong T fails only when
     * an element is read.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> RecyclerView.data() = (adapter as BaseQuickAdapter<T, *>).data

    /**
     * Fires IME_ACTION_SEARCH on the edit box the way the keyboard's search key would. settle()
     * lets the reply fill the list before it is returned, so callers never see it half loaded.
     */
    private fun search(keyword: String): RecyclerView {
        val screen = start(SearchActivity::class.java)
        screen.findViewById<EditText>(R.id.searchEdit).apply { setText(keyword) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
        return screen.findViewById(R.id.recyclerView)
    }

    /**
     * Asks the backend directly for products filtered by name. single() throws unless exactly one
     * product matches, so the names used by the tests must each match exactly one product.
     */
    private fun product(name: String) =
            ApiServiceClient.apiService.getProductList(name, null, 0, 1, 10).blockingFirst().data.list.single()

    private fun productId(name: String) = product(name).id

    @Test
    fun searchFindsByKeywordAddsToCartAndOpensDetails() {
        TestHost.newMember()
        val list = search("苹果")
        assertEquals(listOf("红富士苹果"), list.titles())
        assertEquals("12.8", list.row("红富士苹果").text(R.id.item_price))
        // row() re-reads the laid-out rows on every call, so each lookup after settle() finds the
        // view as rebound after the cart change, not a stale one.
        list.row("红富士苹果").findViewById<View>(R.id.add_shopping_cart).performClick()
        settle()
        assertEquals(1, cart().single().quantity)
        assertEquals("1", list.row("红富士苹果").text(R.id.item_amount))
        list.row("红富士苹果").performClick()
        // nextStarted() consumes the queued intent. The !! fails the test if the tap started no
        // activity.
        val next = nextStarted()!!
        assertEquals(ProductDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(productId("红富士苹果"), next.getLongExtra(Constant.ID, 0))
    }

    /** A row bound again, to a product without a default SKU, keeps no price, spec or add of the product it showed. */
    @Test
    fun aRowReboundToAProductWithoutADefaultSkuAddsNothing() {
        TestHost.newMember()
        val list = search("苹果")
        // Swaps the first list item for the banana product with every SKU's defaultStatus set to
        // 0, so it has no default SKU. The same row view that showed the apple is then rebound to
        // it.
        list.data<StockProduct>()[0] = product("香蕉").apply { skuStockList.forEach { it.defaultStatus = 0 } }
        list.adapter!!.notifyDataSetChanged()
        val row = list.row("香蕉")
        // Both fields read empty, which shows the bind cleared the apple's price and spec instead
        // of leaving them in place.
        assertEquals(listOf("", ""), listOf(row.text(R.id.item_price), row.text(R.id.spec)))
        row.findViewById<View>(R.id.add_shopping_cart).performClick()
        settle()
        assertTrue(cart().isEmpty())
    }

    @Test
    fun searchWithoutMatchesShowsTheEmptyView() {
        // With no match, the adapter's only row is its empty view, whose R.id.text holds the
        // placeholder message.
        assertEquals("暂无数据", search("榴莲").rows().single().text(R.id.text))
    }

    @Test
    fun categoriesShowChildrenAndAChildsProductsGoToTheCart() {
        TestHost.newMember()
        val main = start(MainActivity::class.java)
        // Tab index 1 is the category tab. Its child view is clicked directly.
        main.findViewById<ViewGroup>(R.id.tabLayout).getChildAt(1).performClick()
        settle()
        val sort = main.supportFragmentManager.fragments.first { it is SortFragment }.view!!
        val left = sort.findViewById<RecyclerView>(R.id.sortList)
        val right = sort.findViewById<RecyclerView>(R.id.childSortList)
        // The left list holds the top-level categories, and the right list starts with the
        // children of the first one, 蔬菜.
        assertEquals(listOf("蔬菜", "水果", "肉禽蛋", "水产海鲜", "粮油调味"), left.rows().map { it.text(R.id.text) })
        assertEquals(listOf("叶菜类", "根茎类"), right.rows().map { it.text(R.id.text) })
        // Tapping the second left row (水果) reloads the right list with that category's children.
        left.rows()[1].performClick()
        settle()
        assertEquals(listOf("时令水果", "进口水果"), right.rows().map { it.text(R.id.text) })
        right.rows()[0].performClick()
        val next = nextStarted()!!
        // The category bound to the first right row supplies the id that the "id" extra must
        // carry.
        val child = right.data<PmsProductCategory>()[0]
        assertEquals(SortChildActivity::class.java.name, next.component!!.className)
        assertEquals(child.id, next.getLongExtra("id", 0))
        // Starting with the captured intent passes its extras through unchanged, as a real launch
        // would.
        val screen = start(SortChildActivity::class.java, next)
        settle()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("时令水果", screen.findViewById<View>(R.id.toolbar).text(R.id.action_bar_title))
        assertEquals(listOf("红富士苹果", "香蕉"), list.data<StockProduct>().map { it.name })
        list.row("香蕉").findViewById<View>(R.id.add_shopping_cart).performClick()
        settle()
        assertEquals(productId("香蕉"), cart().single().productId)
        assertEquals("1", list.row("香蕉").text(R.id.item_amount))
        // The badge over the cart icon is read from QBadgeView's private number field and must
        // count the one added line.
        assertEquals(1, badge(screen.findViewById(R.id.shoppingCartLayout)))
    }

    /** A category chosen on the home tab while the sort tab's own list is still on its way is no error. */
    @Test
    fun aCategoryChosenBeforeTheCategoriesArriveIsNoError() {
        // Fetched before the io scheduler is swapped. Index 1 is the second top-level category,
        // the same one tapped in the category test.
        val fruit = ApiServiceClient.apiService.getProductCateList(0).blockingFirst().data[1]
        // Every io scheduler becomes a fresh TestScheduler that is never advanced. Requests
        // subscribed on io therefore never run, and the sort tab's own category list never
        // arrives.
        RxJavaPlugins.setIoSchedulerHandler { TestScheduler() }
        try {
            start(MainActivity::class.java)
            // Posts GO_SHOPPING with a category while the sort tab still holds no categories.
            EventBus.getDefault().post(EventMessage(EventMessage.EventState.GO_SHOPPING, fruit))
        } finally {
            // Reset in finally so later tests get the real io scheduler even if start() throws.
            RxJavaPlugins.reset()
        }
        // EventBus logs exceptions thrown by subscribers under its "EventBus" tag at error level
        // instead of rethrowing them, so an empty error log is how a failing handler is ruled out.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("EventBus").filter { it.type == Log.ERROR }.map { it.msg })
    }

    @Test
    fun anUnknownCategoryShowsItsEmptyView() {
        // Id 99999 is expected to match no category. The screen must still settle into its empty
        // view rather than fail.
        val screen = start(SortChildActivity::class.java, "id" to 99999L, "name" to "")
        settle()
        assertEquals("这里空空如也", screen.findViewById<RecyclerView>(R.id.recyclerView).rows().single().text(R.id.text))
    }

    /** Scrolling to the end fetches page 2 and appends it, on both paged product lists. */
    @Test
    fun pagingAppendsPageTwoOnSearchAndCategoryLists() {
        // A single-space keyword and a category screen started without extras each fill a paged
        // product list. Both lists then get the same paging checks.
        val lists = listOf(search(" "), start(SortChildActivity::class.java).let { settle(); it.findViewById<RecyclerView>(R.id.recyclerView) })
        for (list in lists) {
            val page1 = list.data<StockProduct>().map { it.name }
            assertEquals(10, page1.size)
            // Lays the list out first, so scrollBy has rows to move. A list with no laid-out
            // children would not scroll.
            list.rows()
            // The large offset reaches the last row, which is what triggers the load of the next
            // page.
            list.scrollBy(0, 100000)
            settle()
            val all = list.data<StockProduct>().map { it.name }
            // 17 = the 10 items of page 1 + 7 more from page 2. The check that the first ten are
            // unchanged shows page 2 was appended rather than replacing page 1.
            assertEquals(17, all.size)
            assertEquals(page1, all.take(10))
        }
    }

    @Test
    fun detailsChooseASkuAddItCountUpCollectAndGoToTheCart() {
        TestHost.newMember()
        val id = productId("土豆")
        val screen = start(ProductDetailsActivity::class.java, Constant.ID to id)
        settle()
        // Reading from the content root lets one helper find any view id anywhere in the activity.
        fun text(view: Int) = screen.findViewById<View>(android.R.id.content).text(view)
        assertEquals(listOf("土豆", "￥3.9"), listOf(text(R.id.productTitle), text(R.id.price)))
        val tags = screen.findViewById<ViewGroup>(R.id.flowLayout)
        // The second tag selects another SKU, and the shown price follows it from ￥3.9 to ￥8.9.
        tags.getChildAt(1).performClick()
        assertEquals("￥8.9", text(R.id.price))
        screen.findViewById<View>(R.id.addShoppingCart).performClick()
        settle()
        // sp1 of the cart line is the chosen SKU's spec, so the cart got the tapped size, not the
        // default one.
        assertEquals("2.5kg", cart().single().sp1)
        assertEquals(1, badge(screen.findViewById(R.id.shoppingCart)))
        // Pausing and resuming the screen must keep both the chosen SKU's price and the amount
        // from the cart.
        started.single().pause().resume()
        settle()
        assertEquals(listOf("￥8.9", "1"), listOf(text(R.id.price), text(R.id.amountText)))
        screen.findViewById<View>(R.id.amountPlus).performClick()
        settle()
        assertEquals(2, cart().single().quantity)
        assertEquals("2", text(R.id.amountText))
        // With stock forced to 1, typing 0 must leave the line at quantity 1 and put "1" back in
        // the field.
        screen.sku.stock = 1
        screen.findViewById<EditText>(R.id.amountText).setText("0")
        settle()
        assertEquals(listOf(1, "1"), listOf(cart().single().quantity, text(R.id.amountText)))
        // The first tap collects and the second uncollects. Each tap is checked by its toast and
        // by the backend's collection flag.
        for ((collected, message) in listOf(true to "收藏成功", false to "取消收藏成功")) {
            screen.findViewById<View>(R.id.collectionLayout).performClick()
            settle()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertEquals(collected, ApiServiceClient.apiService.getProductDetails(id).blockingFirst().data.collection)
        }
        // The Banner's first child is its ViewPager. instantiateItem yields page 0's view so it
        // can be tapped without swiping.
        val pager = screen.findViewById<Banner>(R.id.banner).getChildAt(0) as ViewPager
        (pager.adapter!!.instantiateItem(pager, 0) as View).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        screen.findViewById<View>(R.id.shoppingCart).performClick()
        assertEquals(ShoppingCartActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    /** A product in the cart in its default size, which is not its first, opens on that size. */
    @Test
    fun detailsOfAProductInTheCartOpenOnItsCartSize() {
        TestHost.newMember()
        val rice = product("东北大米")
        // Puts the rice in the cart with its second SKU (index 1) before the details screen opens.
        ApiServiceClient.apiService.addProductToCart(rice.id, rice.skuStockList[1].id, 1).blockingFirst()
        val screen = start(ProductDetailsActivity::class.java, Constant.ID to rice.id)
        settle()
        // ￥76.0 is that SKU's price, so the screen opened on the cart's size, not on the first
        // one.
        assertEquals("￥76.0", screen.findViewById<View>(android.R.id.content).text(R.id.price))
    }

    @Test
    fun detailsWithNoSkuChosenAskForOne() {
        TestHost.newMember()
        val screen = start(ProductDetailsActivity::class.java, Constant.ID to productId("土豆"))
        settle()
        // Tapping the first tag, the one shown as chosen when the screen opens, leaves no SKU
        // chosen.
        screen.findViewById<ViewGroup>(R.id.flowLayout).getChildAt(0).performClick()
        screen.findViewById<View>(R.id.addShoppingCart).performClick()
        assertEquals("请选择商品种类", ShadowToast.getTextOfLatestToast())
        assertTrue(cart().isEmpty())
    }

    /** Logged out, adding to the cart, collecting or opening the cart opens the login screen instead. */
    @Test
    fun loggedOutCartAndCollectActionsAskForLogin() {
        // Logs out by clearing the shared flags directly, with no backend call.
        Constant.IS_LOGIN = false
        Constant.TOKEN = ""
        search("香蕉").row("香蕉").findViewById<View>(R.id.add_shopping_cart).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        val details = start(ProductDetailsActivity::class.java, Constant.ID to productId("香蕉"))
        settle()
        // Each of the three controls must show the login toast and start LoginActivity.
        for (id in listOf(R.id.collectionLayout, R.id.addShoppingCart, R.id.shoppingCart)) {
            details.findViewById<View>(id).performClick()
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
            assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
        }
    }
}
