package com.valtabex.android.farmersmarket

import android.os.Looper
import com.valtabex.android.common.Constant
import org.robolectric.Shadows.shadowOf
import server.MallServer

/** The stand-in backend on a free local port, shared by the tests of one sandbox, and the wait for its replies. */
object TestHost {
    val server: MallServer by lazy { MallServer.start().also { Constant.BASE_URL_ = it.url } }

    /** Runs the main looper until [done] holds: replies come back on RxJava's io threads. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        server
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
