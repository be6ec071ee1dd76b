/*
 * Covers the app's start and home flows under Robolectric: launch through the splash screen with a
 * cached token, tab switching and the double-back exit, the home grid, entries and adverts, and
 * the new-dishes, recommended and advert product lists. Screens are opened with start(...) from
 * Screens, and settle() waits for requests to finish before anything is read. Cart changes are
 * checked twice, in the backend through cart() and on screen through row texts and badge(). Tests
 * that touch the cart begin with TestHost.newMember().
 */
package com.valtabex.android.farmersmarket

import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bramevan.mall.model.PmsProductCategory
import com.bramevan.mall.portal.domain.StockProduct
import com.chad.library.adapter.base.BaseQuickAdapter
import com.valtabex.android.common.Constant
import com.valtabex.android.common.localCache
import com.valtabex.android.common.widget.headerview.KYLHeaderView
import com.valtabex.android.farmersmarket.ui.MainActivity
import com.valtabex.android.farmersmarket.ui.homepage.HomeNewDishesActivity
import com.valtabex.android.farmersmarket.ui.homepage.HomePageFragment
import com.valtabex.android.farmersmarket.ui.homepage.HomeRecommendedActivity
import com.valtabex.android.farmersmarket.ui.homepage.ProductListActivity
import com.valtabex.android.farmersmarket.ui.login.LoginActivity
import com.valtabex.android.farmersmarket.ui.shoppingcart.ShoppingCartFragment
import com.valtabex.android.farmersmarket.ui.sort.ProductDetailsActivity
import com.valtabex.android.farmersmarket.ui.sort.SortFragment
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import java.util.concurrent.TimeUnit

/** Start, home, new dishes and recommended, advert product list. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest : Screens() {
    /**
     * Clears the login flags and caches the given token under TOKEN_KEY. It then starts the
     * launcher activity named by the package manager and idles the main looper one second so the
     * splash screen's delayed step runs. Finally it starts MainActivity with the intent the
     * finished splash screen queued.
     */
    private fun startFromLauncher(cachedToken: String): MainActivity {
        Constant.IS_LOGIN = false
        Constant.TOKEN = ""
        val app = RuntimeEnvironment.getApplication()
        app.localCache(Constant.TOKEN_KEY, cachedToken)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start(Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java), launcher)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(splash.isFinishing)
        return start(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
    }

    /**
     * Idles the main looper so pending fragment transactions commit. single() fails unless exactly
     * one fragment in content_layout is visible.
     */
    private fun MainActivity.shown() = shadowOf(Looper.getMainLooper()).idle().let {
        supportFragmentManager.fragments.single { !it.isHidden && it.id == R.id.content_layout }
    }

    /**
     * Sends the key straight to onKeyDown, so only the activity's own handling of back is
     * exercised.
     */
    private fun MainActivity.back() = onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    private fun MainActivity.tabs() = findViewById<ViewGroup>(R.id.tabLayout)

    @Test
    fun startLogsInWithTheCachedTokenAndBackTwiceExits() {
        TestHost.newMember()
        // Keeps the token left in Constant.TOKEN. startFromLauncher clears that field, so finding
        // the same value afterwards shows it was reloaded from the cache.
        val token = Constant.TOKEN
        val main = startFromLauncher(token)
        assertTrue(Constant.IS_LOGIN)
        assertEquals(token, Constant.TOKEN)
        // Each tab's second child holds its label.
        assertEquals(listOf("首页", "分类", "购物车", "我的"), (0 until 4).map {
            ((main.tabs().getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text.toString()
        })
        assertTrue(main.shown() is HomePageFragment)
        main.tabs().getChildAt(2).performClick()
        assertTrue(main.shown() is ShoppingCartFragment)

        // Allows every permission but turns System.exit into a SecurityException carrying the
        // status, so the exit can be observed without stopping the test JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            main.back()
            assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
            assertFalse(main.isFinishing)
            // A second back soon after the first must call exit with status 0 and finish the
            // screen.
            val exit = runCatching { main.back() }.exceptionOrNull()
            assertEquals("exit 0", exit?.message)
            assertTrue(main.isFinishing)
        } finally {
            System.setSecurityManager(null)
        }
    }

    @Test
    fun blankCachedTokenStaysLoggedOutAndLoginTabsSnapBack() {
        // A whitespace-only cached token must leave the app logged out.
        val main = startFromLauncher("  ")
        assertFalse(Constant.IS_LOGIN)
        // Tabs 2 and 3 need login: each tap shows the toast, starts LoginActivity and leaves home
        // shown. Tab 1 switches without login.
        for (tab in 2..3) {
            main.tabs().getChildAt(tab).performClick()
            assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
            assertTrue(main.shown() is HomePageFragment)
        }
        main.tabs().getChildAt(1).performClick()
        assertTrue(main.shown() is SortFragment)
    }

    /**
     * Finds the first fragment of type F. The !! fails if that fragment's view has not been
     * created yet.
     */
    private inline fun <reified F : Fragment> MainActivity.view() = supportFragmentManager.fragments.first { it is F }.view!!

    @Suppress("UNCHECKED_CAST")
    private fun <T> RecyclerView.data() = (adapter as BaseQuickAdapter<T, *>).data

    @Test
    fun homeShowsAdvertsAndCategoriesAndACategoryTapOpensItInTheSortTab() {
        val main = start(MainActivity::class.java)
        val home = main.view<HomePageFragment>()
        val sort = main.view<SortFragment>()
        val grid = home.findViewById<RecyclerView>(R.id.sortList)
        TestHost.waitUntil { grid.adapter != null }
        // Kept so that the new adapter a pull-to-refresh installs can be told apart by identity.
        val first = grid.adapter
        home.findViewById<KYLHeaderView>(R.id.refreshLayout).autoRefresh()
        TestHost.waitUntil { grid.adapter !== first }
        settle()
        // Four pages are expected in both the page counter and the banner.
        assertEquals("4", home.text(R.id.totalPage))
        assertEquals(4, (home.findViewById<Banner>(R.id.banner).getChildAt(0) as ViewPager).adapter!!.count)
        assertEquals(listOf("蔬菜", "水果", "肉禽蛋", "水产海鲜", "粮油调味"), grid.rows().map { it.text(R.id.text) })
        // Tapping the second category must switch to the sort tab with 水果 selected and its
        // children loaded.
        grid.rows()[1].performClick()
        settle()
        assertTrue(main.shown() is SortFragment)
        assertEquals("水果", (sort.findViewById<RecyclerView>(R.id.sortList).adapter as SortFragment.LeftSortAdapter).selectedSort)
        assertEquals(listOf("时令水果", "进口水果"), sort.findViewById<RecyclerView>(R.id.childSortList).data<PmsProductCategory>().map { it.name })
    }

    @Test
    fun homeEntriesAndAdvertLinksOpenTheirScreens() {
        val home = start(MainActivity::class.java).view<HomePageFragment>()
        val pager = home.findViewById<Banner>(R.id.banner).getChildAt(0) as ViewPager
        // A listener on the ad image and a banner adapter together show that the home data has
        // been bound.
        TestHost.waitUntil { home.findViewById<View>(R.id.adImage).hasOnClickListeners() && pager.adapter != null }
        val opened = mutableListOf<String>()
        // Records each started screen's simple class name, plus its url extra when there is one,
        // so the whole sequence is checked in a single assertion.
        fun open(click: () -> Unit) {
            click()
            val next = nextStarted()!!
            opened += next.component!!.className.substringAfterLast('.') + (next.getStringExtra("url")?.let { " $it" } ?: "")
        }
        for (id in listOf(R.id.searchLayout, R.id.messageLayout, R.id.homeCollection, R.id.homeNewDishes, R.id.homeRecommended, R.id.adImage))
            open { home.findViewById<View>(id).performClick() }
        for (page in 0 until 4) open { (pager.adapter!!.instantiateItem(pager, page) as View).performClick() }
        // Expected in tap order: the six home entries first, then banner pages 0 to 3.
        assertEquals(listOf("SearchActivity", "MessageActivity", "CollectionActivity", "HomeNewDishesActivity",
                "HomeRecommendedActivity", "ProductListActivity /home/advertiseProductList/2", "HomeNewDishesActivity",
                "ProductListActivity /home/advertiseProductList/1", "HomeRecommendedActivity",
                "WebActivity ${TestHost.server.url}html/activity.html"), opened)
    }

    @Test
    fun newDishesAddToCartThenPlusAndMinusBelowOneDeletes() {
        TestHost.newMember()
        val screen = start(HomeNewDishesActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val cartIcon = screen.findViewById<ViewGroup>(R.id.shoppingCartLayout)
        settle()
        assertEquals(listOf("菠菜", "土豆", "香蕉", "智利车厘子", "牛腩", "鲈鱼", "东北大米"), list.data<StockProduct>().map { it.name })
        assertEquals(listOf("3.5", "500g"), listOf(list.row("菠菜").text(R.id.money), list.row("菠菜").text(R.id.spec)))
        // Adding sets quantity 1 and the badge to 1, and plus raises both the line and the row to
        // 2.
        list.row("菠菜").findViewById<View>(R.id.add_shopping_cart).performClick()
        settle()
        assertEquals(1, cart().single().quantity)
        assertEquals("1", list.row("菠菜").text(R.id.item_amount))
        assertEquals(1, badge(cartIcon))
        list.row("菠菜").findViewById<View>(R.id.item_plus).performClick()
        settle()
        assertEquals(2, cart().single().quantity)
        assertEquals("2", list.row("菠菜").text(R.id.item_amount))
        // Two minus taps go from 2 to 0. The line is deleted, the badge reads 0 and the add button
        // returns.
        repeat(2) {
            list.row("菠菜").findViewById<View>(R.id.item_less).performClick()
            settle()
        }
        assertTrue(cart().isEmpty())
        assertEquals(0, badge(cartIcon))
        assertEquals(View.VISIBLE, list.row("菠菜").findViewById<View>(R.id.add_shopping_cart).visibility)
    }

    @Test
    fun recommendedShowsHotProductsAndMinusAtOneDeletes() {
        TestHost.newMember()
        val screen = start(HomeRecommendedActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        settle()
        assertEquals(listOf("土豆", "土鸡蛋", "基围虾", "智利车厘子", "猪五花肉", "生菜", "红富士苹果", "花生油"),
                list.data<StockProduct>().map { it.name }.sorted())
        // Scrolls 生菜 into view, since row() only searches the rows currently laid out.
        list.scrollToPosition(list.data<StockProduct>().indexOfFirst { it.name == "生菜" })
        val row = list.row("生菜")
        assertEquals(listOf("4.2", "500g"), listOf(row.text(R.id.price), row.text(R.id.spec)))
        row.findViewById<View>(R.id.add_shopping_cart).performClick()
        settle()
        assertEquals("1", list.row("生菜").text(R.id.item_mount))
        assertEquals(1, badge(screen.findViewById(R.id.shoppingCartLayout)))
        // Minus at quantity 1 deletes the line instead of leaving 0.
        list.row("生菜").findViewById<View>(R.id.item_less).performClick()
        settle()
        assertTrue(cart().isEmpty())
        assertEquals(0, badge(screen.findViewById(R.id.shoppingCartLayout)))
    }

    /**
     * Opens the advert list for the given backend path, passed as the "url" extra.
     */
    private fun productList(url: String) = start(ProductListActivity::class.java, "url" to url)

    @Test
    fun advertProductListShowsTheAdvertsProductsAddsAndOpensDetails() {
        TestHost.newMember()
        val list = productList("/home/advertiseProductList/1").findViewById<RecyclerView>(R.id.recyclerView)
        settle()
        val products = list.data<StockProduct>()
        assertEquals(listOf("红富士苹果", "香蕉", "智利车厘子", "新西兰奇异果"), products.map { it.name })
        assertEquals("7.9", list.row("香蕉").text(R.id.price))
        list.row("香蕉").findViewById<View>(R.id.add_shopping_cart).performClick()
        settle()
        // products[1] is 香蕉, the row that was tapped.
        assertEquals(products[1].id, cart().single().productId)
        assertEquals("1", list.row("香蕉").text(R.id.item_count))
        list.row("香蕉").performClick()
        val next = nextStarted()!!
        assertEquals(ProductDetailsActivity::class.java.name, next.component!!.className)
        assertEquals(products[1].id, next.getLongExtra(Constant.ID, 0))
    }

    @Test
    fun advertWithoutProductsShowsTheEmptyView() {
        // Advert 9 is expected to have no products, so the list shows only its empty view.
        val list = productList("/home/advertiseProductList/9").findViewById<RecyclerView>(R.id.recyclerView)
        settle()
        assertEquals("暂无数据", list.rows().single().text(R.id.text))
    }
}
