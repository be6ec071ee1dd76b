/*
 * Tests the favourites screen, CollectionActivity, against the backend. Favourites are first
 * created through the API, then the activity is built with Robolectric's buildActivity().setup().
 * Because the screen loads asynchronously, the tests poll with TestHost.waitUntil until the
 * adapter data or the backend cart reach the expected state. Rows are read through allRows, which
 * lays out every adapter position rather than only those the list's own height shows. Each test
 * destroys its controller at the end.
 */
package com.valtabex.android.farmersmarket

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valtabex.android.common.Constant
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.login.LoginActivity
import com.valtabex.android.farmersmarket.ui.my.collection.CollectionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CollectionJobsTest {
    /**
     * A getter, so ApiServiceClient.apiService is read again on each use.
     */
    private val api get() = ApiServiceClient.apiService

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Reduces cart lines to name and quantity pairs, so comparisons ignore ids and SKU.
     */
    private fun cart() = api.getCartList().blockingFirst().data.map { it.productName to it.quantity }

    @Test
    fun favouritesByCategoryCartQuantityAndUncollect() {
        TestHost.newMember()
        val products = api.getNewProductList().blockingFirst().data
        val spinach = products.first { it.name == "菠菜" }
        val banana = products.first { it.name == "香蕉" }
        listOf(spinach, banana).forEach { api.collectionProduct(it.id).blockingFirst() }
        val controller = Robolectric.buildActivity(CollectionActivity::class.java).setup()
        val screen = controller.get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = list.adapter as CollectionActivity.Adapter
        // Waits for both collected products to load before any view is read.
        TestHost.waitUntil { adapter.data.size == 2 }
        assertEquals("全部收藏", text(screen.window.decorView, R.id.tagText))

        screen.findViewById<View>(R.id.tagLayout).performClick()
        val tags = allRows(screen.findViewById(R.id.tagList))
        // The first tag counts all favourites (2), and each category tag counts its own.
        assertEquals(listOf("全部收藏 2", "时令水果 1", "叶菜类 1"), tags.map { text(it, R.id.tag_text) + " " + text(it, R.id.num) })
        // tags[2] is the 叶菜类 tag. Choosing it filters the list down to spinach alone.
        tags[2].performClick()
        assertEquals("叶菜类", text(screen.window.decorView, R.id.tagText))
        val row = allRows(list).single()
        assertEquals(listOf("菠菜", "3.5", "500g"), listOf(text(row, R.id.title), text(row, R.id.price), text(row, R.id.spec)))

        // Logged out, adding opens the login screen instead of touching the cart, which then stays
        // empty.
        Constant.IS_LOGIN = false
        row.findViewById<View>(R.id.add_shopping_cart).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        Constant.IS_LOGIN = true
        assertEquals(emptyList<Any>(), cart())
        row.findViewById<View>(R.id.add_shopping_cart).performClick()
        allRows(list).single().findViewById<View>(R.id.item_plus).performClick()
        // A data size of 2 again means the list reloaded with both favourites after the cart
        // change, so spinach's row index is looked up afresh each time.
        TestHost.waitUntil { cart() == listOf("菠菜" to 1) && adapter.data.size == 2 }
        fun spinach() = allRows(list)[adapter.data.indexOfFirst { it.productName == "菠菜" }]
        assertEquals(View.VISIBLE, spinach().findViewById<View>(R.id.amount_layout).visibility)
        spinach().findViewById<View>(R.id.item_plus).performClick()
        TestHost.waitUntil { cart() == listOf("菠菜" to 2) }
        assertEquals("2", text(spinach(), R.id.item_text))
        spinach().findViewById<View>(R.id.item_less).performClick()
        TestHost.waitUntil { cart() == listOf("菠菜" to 1) }
        // Going below one removes the line, and the row shows its add button again.
        spinach().findViewById<View>(R.id.item_less).performClick()
        TestHost.waitUntil { cart().isEmpty() }
        assertEquals(View.VISIBLE, spinach().findViewById<View>(R.id.add_shopping_cart).visibility)

        // Deleting uncollects on the backend too, leaving only the banana collected.
        spinach().findViewById<View>(R.id.delete_button).performClick()
        TestHost.waitUntil { adapter.data.map { it.productName } == listOf("香蕉") }
        assertEquals(listOf(banana.id), api.getCollectionList().blockingFirst().data.collection.map { it.productId })
        allRows(list).single().findViewById<View>(R.id.delete_button).performClick()
        TestHost.waitUntil { adapter.data.isEmpty() }
        // Once empty, the list's only row wraps the adapter's empty view.
        assertEquals(adapter.emptyView, (allRows(list).single() as ViewGroup).getChildAt(0))
        controller.destroy()
    }

    @Test
    fun addToCartTakesTheShownDefaultSize() {
        TestHost.newMember()
        api.collectionProduct(api.getNewProductList().blockingFirst().data.first { it.name == "东北大米" }.id).blockingFirst()
        val controller = Robolectric.buildActivity(CollectionActivity::class.java).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.recyclerView)
        TestHost.waitUntil { (list.adapter as CollectionActivity.Adapter).data.size == 1 }
        val row = allRows(list).single()
        // The row shows the rice's default SKU, 10kg at 76.0, and adding must put that same size
        // in the cart.
        assertEquals("76.0" to "10kg", text(row, R.id.price) to text(row, R.id.spec))
        row.findViewById<View>(R.id.add_shopping_cart).performClick()
        TestHost.waitUntil { cart().isNotEmpty() }
        assertEquals(listOf("10kg"), api.getCartList().blockingFirst().data.map { it.sp1 })
        controller.destroy()
    }
}
