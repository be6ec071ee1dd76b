package com.valtabex.android.farmersmarket

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bramevan.mall.portal.domain.CartItemDetail
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import q.rorbin.badgeview.QBadgeView
import retrofit2.Retrofit
import java.lang.reflect.Proxy

/** Helpers shared by the tests: list rows as shown or all of them, the cart badge, the backend's cart, the wait for replies. */

fun RecyclerView.rows(): List<View> {
    shadowOf(Looper.getMainLooper()).idle()
    if (isLayoutRequested || childCount == 0) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }
    return (0 until childCount).map { getChildAt(it) }
}

/** All rows of [rv], laid out at once 1080 px wide and 4000 px high (not only those its own size shows). */
fun allRows(rv: RecyclerView): List<View> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 4000)
    return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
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

/** The clients the app's services send through (the okhttpClient property builds a new, idle one on each read). */
private val appClients by lazy {
    listOf<Any>(ApiServiceClient.apiService, ApiServiceClient.urlApiService).map { service ->
        val handler = Proxy.getInvocationHandler(service)
        (handler.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(handler) as Retrofit).callFactory() as OkHttpClient
    }
}

/** Whether an RxJava io thread is at work (reading a reply or handing it on), not parked. */
private fun ioBusy() = Thread.getAllStackTraces().keys.any { it.name.startsWith("RxCachedThreadScheduler") && it.state == Thread.State.RUNNABLE }

/** Waits until the app has run no request for a while: late replies can no longer overwrite the screen. */
fun settle() {
    var quiet = 0
    TestHost.waitUntil { if (appClients.all { it.dispatcher().runningCallsCount() == 0 } && !ioBusy()) ++quiet > 5 else { quiet = 0; false } }
}
