package com.valtabex.android.farmersmarket

import android.os.Looper
import com.valtabex.android.common.Constant
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import org.robolectric.Shadows.shadowOf
import server.MallServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.logging.Level
import java.util.logging.Logger

/** The stand-in backend on a free local port, shared by the tests of one sandbox, and the wait for its replies. */
object TestHost {
    val server: MallServer by lazy { MallServer.start().also { Constant.BASE_URL_ = it.url; okhttpLog.level = Level.WARNING } }
    /** The app logs every request and reply body; held here so the quieter level stays. */
    private val okhttpLog = Logger.getLogger("okhttp3.OkHttpClient")
    private var members = 0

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

    /** Registers a new member through the login API and logs it in as the login screens do; returns its phone. */
    fun newMember(): String {
        server
        val phone = "1370000%04d".format(++members)
        val api = ApiServiceClient.loginApiService
        val code = api.getAuthCode(phone).blockingFirst().data
        check(api.register(phone, "123456", phone, code).blockingFirst().code == 200)
        Constant.TOKEN = api.login(phone, "123456").blockingFirst().data.token
        Constant.IS_LOGIN = true
        return phone
    }

    /** A backend call the app never makes (e.g. the payment provider's notice): POST to [path] under /portal/. */
    fun post(path: String): String {
        val http = URL(Constant.BASE_URL + path).openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        return http.inputStream.bufferedReader().readText()
    }
}
