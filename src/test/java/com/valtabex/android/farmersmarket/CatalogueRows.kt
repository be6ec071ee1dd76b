package com.valtabex.android.farmersmarket

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bramevan.mall.portal.domain.CartItemDetail
import com.valtabex.android.common.okhttpClient
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import q.rorbin.badgeview.QBadgeView

/** Helpers shared by the catalogue tests: list rows as shown, the cart badge, the backend's cart. */

fun RecyclerView.rows(): List<View> {
    shadowOf(Looper.getMainLooper()).idle()
    if (isLayoutRequested || childCount == 0) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }
    return (0 until childCount).map { getChildAt(it) }
}

fun RecyclerView.titles() = rows().mapNotNull { it.findViewById<TextView>(R.id.title)?.text?.toString() }

fun RecyclerView.row(title: String) = rows().first { it.findViewById<TextView>(R.id.title)?.text == title }

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The number the cart badge over [target] shows (0 = hidden). */
fun badge(target: ViewGroup): Int {
    val view = (0 until target.childCount).map { target.getChildAt(it) }.filterIsInstance<QBadgeView>().single()
    return QBadgeView::class.java.getDeclaredField("number").apply { isAccessible = true }.getInt(view)
}

fun cart(): List<CartItemDetail> = ApiServiceClient.apiService.getCartList().blockingFirst().data

fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Waits until no request has been running for a while: late replies can no longer overwrite the screen. */
fun settle() {
    var quiet = 0
    TestHost.waitUntil { if (okhttpClient.dispatcher().runningCallsCount() == 0) ++quiet > 5 else { quiet = 0; false } }
}
