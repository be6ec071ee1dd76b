/*
 * Checks how the app reacts when the member opens a JPush notification, by broadcasting the push
 * service's intent to the running app. A custom field with an orderId opens that order's details;
 * a linkTo index opens one of four screens, passing the url to the last two. Malformed fields and
 * broadcasts of other actions must start nothing. Each broadcast is followed by idling the main
 * looper, so the receiver has run before the test checks the started activities.
 */
package com.valtabex.android.farmersmarket

import android.content.Intent
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import com.valtabex.android.farmersmarket.ui.MainActivity
import com.valtabex.android.farmersmarket.ui.homepage.HomeNewDishesActivity
import com.valtabex.android.farmersmarket.ui.homepage.HomeRecommendedActivity
import com.valtabex.android.farmersmarket.ui.homepage.ProductListActivity
import com.valtabex.android.farmersmarket.ui.homepage.WebActivity
import com.valtabex.android.farmersmarket.ui.my.order.OrderDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushJobsTest : ShopSteps() {
    /** The push service's broadcast when the member opens a notification with custom fields [extra]. */
    private fun opened(extra: String?, action: String = JPushInterface.ACTION_NOTIFICATION_OPENED) {
        // The extra is left out entirely when extra is null, to cover a push with no custom
        // fields.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action).apply { if (extra != null) putExtra(JPushInterface.EXTRA_EXTRA, extra) })
        // Runs the receiver and anything it posts before the caller checks what was started.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun openedOrderPushOpensTheOrder() {
        val o = order(member(), 1, "菠菜" to 6)
        val main = start(MainActivity::class.java)
        // The orderId is sent as a JSON number, the form the malformed cases below deviate from.
        opened("""{"orderId": ${o.id}}""")
        val d = next(main, OrderDetailsActivity::class.java)
        TestHost.waitUntil { text(d, R.id.order_number) == o.orderSn }
        TestHost.post("admin/order/deliver?orderId=${o.id}")
        opened("""{"orderId": ${o.id}}""")
        // The second push refreshes the details screen already open, which now shows the
        // delivering label.
        TestHost.waitUntil { text(d, R.id.statusText) == "配送中" }
    }

    @Test
    fun systemPushOpensItsLinkAndMalformedOnesNothing() {
        // A logged-in member without an address is enough here, since no order is made.
        TestHost.newMember()
        val main = start(MainActivity::class.java)
        val url = TestHost.server.url + "html/activity.html"
        // The index of each screen in this list is the linkTo value that opens it.
        val screens = listOf(HomeNewDishesActivity::class.java, HomeRecommendedActivity::class.java, WebActivity::class.java, ProductListActivity::class.java)
        screens.forEachIndexed { link, screen ->
            opened("""{"linkTo": $link, "url": "$url"}""")
            val intent = shadowOf(main).nextStartedActivity
            // Only linkTo 2 and 3 pass the url on; the first two screens get no url extra.
            assertEquals(screen.name to if (link >= 2) url else null, intent.component!!.className to intent.getStringExtra("url"))
        }
        // Non-JSON, empty, wrongly typed and out-of-range fields must all be ignored without
        // crashing.
        for (extra in listOf(null, "not json", "{}", """{"linkTo": "web"}""", """{"orderId": "twelve"}""", """{"linkTo": 9}""")) opened(extra)
        // A notification that is only received, not opened, starts nothing either.
        opened("""{"orderId": 1}""", "cn.jpush.android.intent.NOTIFICATION_RECEIVED")
        // nextStartedActivity removes each activity it returns and the loop above took all of its
        // own, so null here means no later broadcast started any.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }
}
