package com.valtabex.android.farmersmarket

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.valtabex.android.common.Constant
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import server.MallServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.logging.Level
import java.util.logging.Logger

/** The stand-in backend on a free local port, shared by the tests of one sandbox, and the wait for its replies. */
object TestHost {
    val server: MallServer by lazy { MallServer.start().also { Constant.BASE_URL_ = it.url; okhttpLog.level = Level.WARNING } }
    /** The app logs every request line and reply status; held here so the quieter level stays. */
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
        check(api.getAuthCode(phone).blockingFirst().code == 200)
        check(api.register(phone, "123456", phone, server.sms(phone).last()).blockingFirst().code == 200)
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

/** Base of the tests that start screens: the backend up before a test, what it started destroyed after it. */
abstract class Screens {
    protected val started = mutableListOf<ActivityController<*>>()

    @Before
    fun host() = TestHost.server.let { }

    @After
    fun destroy() = started.forEach { it.destroy() }

    /** Starts a [type] with [intent], which must be for a [type] if it names an activity. */
    fun <T : Activity> start(type: Class<T>, intent: Intent): T {
        assertEquals(type.name, intent.component?.className ?: type.name)
        return Robolectric.buildActivity(type, intent).setup().also { started += it }.get()
    }

    /** Starts a [type] with [extras] (a Long as a Long, anything else as its string). */
    fun <T : Activity> start(type: Class<T>, vararg extras: Pair<String, Any>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), type)
        for ((k, v) in extras) if (v is Long) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
        return start(type, intent)
    }
}

/** Asks the screen for an SMS code for [phone] (typed into [phoneField] if given) and returns the code that reached the phone. */
fun Activity.smsCode(phoneField: Int? = null, phone: String): String {
    phoneField?.let { findViewById<EditText>(it).setText(phone) }
    val sent = TestHost.server.sms(phone).size
    val toasts = ShadowToast.shownToastCount()
    findViewById<View>(R.id.verificationCodeText).performClick()
    TestHost.waitUntil { TestHost.server.sms(phone).size > sent && ShadowToast.shownToastCount() > toasts }
    return TestHost.server.sms(phone).last()
}

/** Types a code other than the [code] the phone got, taps [submit] and waits for the backend's refusal. */
fun Activity.refusesWrongCode(code: String, submit: Int) {
    findViewById<EditText>(R.id.verificationCodeEdit).setText("%06d".format((code.toInt() + 1) % 1_000_000))
    val toasts = ShadowToast.shownToastCount()
    findViewById<View>(submit).performClick()
    TestHost.waitUntil { ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast() == "验证码错误或已过期" }
    assertFalse(isFinishing)
}
