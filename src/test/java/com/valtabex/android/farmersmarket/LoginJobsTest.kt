/*
 * Robolectric tests that run the login, registration and password screens against TestHost's
 * server. They assert on toasts, Constant's login flags and the locally cached token, and
 * cross-check outcomes through ApiServiceClient calls. start builds and sets up each activity and
 * records its controller in open; close destroys all of them after every test. loggedOut runs
 * before each test and is called again after TestHost.newMember, so every flow begins with login
 * and countdown flags cleared and no token in Constant or in the cache. Screens are chained by
 * passing one activity's next started intent into start, and wxReply builds WeChat replies as
 * intents for WXEntryActivity.
 */
package com.valtabex.android.farmersmarket

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.flyco.tablayout.CommonTabLayout
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.valtabex.android.common.Constant
import com.valtabex.android.common.getLocalCache
import com.valtabex.android.common.localCache
import com.valtabex.android.common.service.CommonService
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.MainActivity
import com.valtabex.android.farmersmarket.ui.homepage.WebActivity
import com.valtabex.android.farmersmarket.ui.login.ForgetPasswordActivity
import com.valtabex.android.farmersmarket.ui.login.LoginActivity
import com.valtabex.android.farmersmarket.ui.login.QuickLoginActivity
import com.valtabex.android.farmersmarket.ui.login.RegisteredActivity
import com.valtabex.android.farmersmarket.ui.my.info.BindPhoneActivity
import com.valtabex.android.farmersmarket.ui.my.info.PhoneVerificationActivity
import com.valtabex.android.farmersmarket.wxapi.WXEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.random.Random
import com.tencent.mm.opensdk.channel.a.a as WxChecksum

/** Password login, quick login, register, forgotten password, WeChat login; the login checks and the SMS countdown. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * A getter, so each use reads the current application from RuntimeEnvironment rather than one
     * captured when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Controllers of every activity built by start, destroyed together in close.
     */
    private val open = mutableListOf<ActivityController<*>>()

    /**
     * Builds the activity, registers its controller and runs it through setup, then returns the
     * instance.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { open += it }.setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Builds an 11-digit number: 159 followed by a random value padded to eight digits, so 42
     * gives 15900000042. Because the value is random, each call most likely yields a number not
     * yet registered.
     */
    private fun freshPhone() = "159%08d".format(Random.nextInt(100_000_000))
    /**
     * The token as stored in the local cache, with an empty default when nothing is stored.
     */
    private fun cachedToken() = getLocalCache(app, Constant.TOKEN_KEY, "")

    /** A WeChat reply as the WeChat app hands it over and the SDK's handleIntent checks it. */
    private fun wxReply(resp: BaseResp): Intent {
        // The reply is addressed by the configured WeChat app id. The content string, the version
        // 0x27000D00 and the package name go into the extras and are also passed to WxChecksum.a,
        // so a change to one must be made in both places.
        val content = "weixin://sendresp?appid=" + Constant.WECHAT_APP_ID
        return Intent(app, WXEntryActivity::class.java).putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 0x27000D00).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", WxChecksum.a(content, 0x27000D00, "com.tencent.mm"))
    }

    @Before
    fun loggedOut() {
        // Touches TestHost.server before each test; the value itself is not used.
        TestHost.server
        // Resets the global flags and both copies of the token, in memory and in the local cache,
        // so a login from an earlier test does not carry over.
        Constant.IS_COUNTDOWN = false
        Constant.IS_LOGIN = false
        Constant.TOKEN = ""
        localCache(app, Constant.TOKEN_KEY, "")
    }

    @After
    fun close() = open.forEach { it.destroy() }

    @Test
    fun passwordLoginCachesTheToken() {
        val phone = TestHost.newMember()
        // Reset again after newMember so the screen under test starts logged out.
        loggedOut()
        val login = start(LoginActivity::class.java)
        // Replacing the first digit with 2 gives a number the screen must refuse locally; the
        // toast is asserted straight after the click, with no wait.
        login.type(R.id.accountEdit, "2" + phone.drop(1))
        login.type(R.id.passwordEdit, "123456")
        login.click(R.id.login)
        assertEquals("请输入正确的手机号", toast())
        login.type(R.id.accountEdit, phone)
        val log = mutableListOf<String>()
        val okhttp = Logger.getLogger("okhttp3.OkHttpClient")
        // Collects okhttp log messages at INFO level while the login request runs; WARNING is
        // restored once the screen has finished.
        val capture = object : Handler() {
            override fun publish(r: LogRecord) { log += r.message }
            override fun flush() {}
            override fun close() {}
        }
        okhttp.level = Level.INFO
        okhttp.addHandler(capture)
        login.click(R.id.login)
        TestHost.waitUntil { login.isFinishing }
        okhttp.removeHandler(capture)
        okhttp.level = Level.WARNING
        assertEquals("登录成功", toast())
        assertTrue(Constant.IS_LOGIN)
        assertEquals(Constant.TOKEN, cachedToken())
        // After login, nothing may be stored under USER_PASSWORD_KEY. The collected logs must be
        // non-empty, yet contain neither the password nor the new token.
        assertEquals("", getLocalCache(app, Constant.USER_PASSWORD_KEY, ""))
        assertTrue(log.isNotEmpty() && log.none { "123456" in it || Constant.TOKEN in it })
        // The token set by login must let further API calls return the same member's phone.
        assertEquals(phone, ApiServiceClient.apiService.getUserInfo().blockingFirst().data.phone)
    }

    @Test
    fun quickLoginWithTheSmsCode() {
        val phone = TestHost.newMember()
        loggedOut()
        val main = start(MainActivity::class.java)
        // Tab index 3 is clicked while logged out, and the intent it starts is used to open
        // LoginActivity.
        val myTab = main.findViewById<CommonTabLayout>(R.id.tabLayout).getChildAt(3)
        myTab.performClick()
        val login = start(LoginActivity::class.java, shadowOf(main).nextStartedActivity)
        login.click(R.id.quickLoginText)
        val quick = start(QuickLoginActivity::class.java, shadowOf(login).nextStartedActivity)
        val code = quick.smsCode(R.id.phoneEdit, phone)
        assertEquals("验证码发送成功", toast())
        quick.refusesWrongCode(code, R.id.login)
        // Login must still be off after the wrong-code attempt.
        assertFalse(Constant.IS_LOGIN)
        quick.type(R.id.verificationCodeEdit, code)
        quick.click(R.id.login)
        TestHost.waitUntil { quick.isFinishing }
        assertEquals("登录成功", toast())
        assertTrue(Constant.IS_LOGIN)
        assertEquals(Constant.TOKEN, cachedToken())
        assertEquals(phone, ApiServiceClient.apiService.getUserInfo().blockingFirst().data.phone)
        // Reopening the tab after login shows the phone masked: the first three digits, four
        // stars, then the last four. For example, 15900000042 becomes 159****0042.
        myTab.performClick()
        TestHost.waitUntil { main.text(R.id.name) == phone.take(3) + "****" + phone.drop(7) }
    }

    @Test
    fun registerFromTheLoginScreenAndReadTheAgreement() {
        val phone = freshPhone()
        val login = start(LoginActivity::class.java)
        login.click(R.id.rightText)
        val reg = start(RegisteredActivity::class.java, shadowOf(login).nextStartedActivity)
        reg.click(R.id.userAgreement)
        val web = start(WebActivity::class.java, shadowOf(reg).nextStartedActivity)
        assertEquals("用户协议", web.text(R.id.action_bar_title))
        // The agreement page must load a URL ending in the agreement path.
        assertTrue(shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/html/yonghuxieyi.html"))
        val code = reg.smsCode(R.id.phoneNumberEdit, phone)
        // Five characters trigger the length toast; six are accepted.
        reg.type(R.id.passwordEdit1, "abc12")
        reg.click(R.id.registerAccount)
        assertEquals("密码不能小于6位", toast())
        reg.type(R.id.passwordEdit1, "abc123")
        reg.refusesWrongCode(code, R.id.registerAccount)
        reg.type(R.id.verificationCodeEdit, code)
        reg.click(R.id.registerAccount)
        TestHost.waitUntil { reg.isFinishing }
        assertEquals("注册成功", toast())
        // On success the registration screen finishes and fills the login screen's account field
        // with the new number. The new password must then log in with code 200.
        assertEquals(phone, login.text(R.id.accountEdit))
        assertEquals(200, ApiServiceClient.loginApiService.login(phone, "abc123").blockingFirst().code)
    }

    @Test
    fun forgottenPasswordSetsANewOne() {
        val phone = TestHost.newMember()
        loggedOut()
        val login = start(LoginActivity::class.java)
        login.click(R.id.forgetPasswordText)
        val forget = start(ForgetPasswordActivity::class.java, shadowOf(login).nextStartedActivity)
        // An unregistered number is refused when a code is requested. The refusal comes back
        // asynchronously, so the test waits for the toast.
        forget.type(R.id.phoneNumberEdit, freshPhone())
        forget.click(R.id.verificationCodeText)
        TestHost.waitUntil { toast() == "该手机号未注册" }
        val code = forget.smsCode(R.id.phoneNumberEdit, phone)
        forget.type(R.id.passwordEdit1, "654321")
        forget.refusesWrongCode(code, R.id.submit)
        forget.type(R.id.verificationCodeEdit, code)
        forget.click(R.id.submit)
        TestHost.waitUntil { forget.isFinishing }
        assertEquals("修改密码成功", toast())
        val api = ApiServiceClient.loginApiService
        assertEquals(200, api.login(phone, "654321").blockingFirst().code)
        // Only the new password works afterwards; the member's old 123456 now gets code 500.
        assertEquals(500, api.login(phone, "123456").blockingFirst().code)
    }

    @Test
    fun weChatLoginBindsAPhoneThenLogsInWithIt() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.wechatLogin)
        // A fresh random code has no bound phone, so the first reply must lead to the bind screen.
        // Reusing the same reply after binding must log in directly.
        val auth = SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx" + freshPhone() }
        val first = start(WXEntryActivity::class.java, wxReply(auth))
        TestHost.waitUntil { toast() == "请先绑定手机号" }
        assertFalse(Constant.IS_LOGIN)
        val bind = start(BindPhoneActivity::class.java, shadowOf(first).nextStartedActivity)
        // A short number is refused locally. An already registered one is refused by the server,
        // and no countdown may start after that refusal.
        bind.type(R.id.phoneNumber, "1234")
        bind.click(R.id.verificationCodeText)
        assertEquals("请输入正确的手机号", toast())
        bind.type(R.id.phoneNumber, "13800138000")
        bind.click(R.id.verificationCodeText)
        TestHost.waitUntil { toast() == "该手机号已注册" }
        assertFalse(Constant.IS_COUNTDOWN)
        val phone = freshPhone()
        val code = bind.smsCode(R.id.phoneNumber, phone)
        bind.refusesWrongCode(code, R.id.submit)
        bind.type(R.id.verificationCodeEdit, code)
        bind.click(R.id.submit)
        TestHost.waitUntil { bind.isFinishing }
        assertEquals("绑定成功", toast())
        // Binding must complete the login and finish both the login screen and the first WeChat
        // entry screen.
        assertTrue(Constant.IS_LOGIN && login.isFinishing && first.isFinishing)
        assertEquals(phone, ApiServiceClient.apiService.getUserInfo().blockingFirst().data.phone)
        // Logged out again, the same auth reply must now log in straight away and cache the token.
        loggedOut()
        val again = start(WXEntryActivity::class.java, wxReply(auth))
        TestHost.waitUntil { again.isFinishing }
        assertEquals("登录成功", toast())
        assertEquals(Constant.TOKEN, cachedToken())
        assertEquals(phone, ApiServiceClient.apiService.getUserInfo().blockingFirst().data.phone)
    }

    @Test
    fun weChatRepliesForShareAndRefusedLogin() {
        // Share replies report success or failure by toast and finish at once. An auth reply with
        // ERR_AUTH_DENIED must fail without logging in.
        val shared = start(WXEntryActivity::class.java, wxReply(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK }))
        assertEquals("分享成功", toast())
        assertTrue(shared.isFinishing)
        val cancelled = start(WXEntryActivity::class.java, wxReply(SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }))
        assertEquals("分享失败", toast())
        assertTrue(cancelled.isFinishing)
        val refused = start(WXEntryActivity::class.java, wxReply(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED }))
        assertEquals("登录失败", toast())
        assertTrue(refused.isFinishing)
        assertFalse(Constant.IS_LOGIN)
        // This OK reply still ends in the login-failed toast, but only after an asynchronous path,
        // so the test waits for the screen to finish.
        val rejected = start(WXEntryActivity::class.java, wxReply(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "" }))
        TestHost.waitUntil { rejected.isFinishing }
        assertTrue(toast() == "登录失败" && !Constant.IS_LOGIN)
    }

    @Test
    fun loginChecksRefuseWhatTheBackendWouldNot() {
        val phone = TestHost.newMember()
        loggedOut()
        val login = start(LoginActivity::class.java)
        // Each check here is either local, asserted right after the click, or from the server,
        // awaited through its toast. None may finish a screen or log in.
        login.type(R.id.accountEdit, phone)
        login.click(R.id.login)
        assertEquals("请输入密码", toast())
        login.type(R.id.passwordEdit, "1234567")
        login.click(R.id.login)
        TestHost.waitUntil { toast() == "账号或密码错误" }
        val quick = start(QuickLoginActivity::class.java)
        quick.type(R.id.phoneEdit, freshPhone())
        quick.click(R.id.verificationCodeText)
        TestHost.waitUntil { toast() == "该手机号未注册" }
        // A valid code is first obtained for the member, then the phone field is changed; login
        // must refuse the mismatched number locally.
        quick.type(R.id.verificationCodeEdit, quick.smsCode(R.id.phoneEdit, phone))
        quick.type(R.id.phoneEdit, freshPhone())
        quick.click(R.id.login)
        assertEquals("手机号不正确", toast())
        val reg = start(RegisteredActivity::class.java)
        reg.type(R.id.phoneNumberEdit, phone)
        reg.click(R.id.verificationCodeText)
        TestHost.waitUntil { toast() == "该手机号已注册" }
        assertFalse(login.isFinishing || quick.isFinishing || Constant.IS_LOGIN)
    }

    @Test
    fun smsCountdownRunsFromSixtyToZero() {
        val reg = start(RegisteredActivity::class.java)
        reg.smsCode(R.id.phoneNumberEdit, freshPhone())
        // The registration screen starts the countdown service. Here the service is created and
        // given a start command by hand so the test drives its timer.
        val timer = Robolectric.buildService(CommonService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val button = reg.findViewById<TextView>(R.id.verificationCodeText)
        assertEquals("60秒后重新获取", button.text.toString())
        // While counting, the shared IS_COUNTDOWN flag is set and the button is not clickable.
        // Screens opened during the countdown must show their code buttons disabled too.
        assertTrue(Constant.IS_COUNTDOWN && !button.isClickable)
        val verify = Intent(app, PhoneVerificationActivity::class.java).putExtra("phone", "13800138000")
        val later = listOf(start(RegisteredActivity::class.java), start(ForgetPasswordActivity::class.java),
            start(BindPhoneActivity::class.java), start(PhoneVerificationActivity::class.java, verify))
            .map { it.findViewById<TextView>(R.id.verificationCodeText) }
        assertTrue(later.none { it.isClickable })
        // One second of main-looper time moves 60 to 59. Another 60 seconds covers the rest, after
        // which every button must be clickable and read the default label, the flag must be
        // cleared and the service must have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("59秒后重新获取", button.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue((later + button).all { it.isClickable && it.text.toString() == "获取验证码" })
        assertTrue(!Constant.IS_COUNTDOWN && shadowOf(timer.get()).isStoppedBySelf)
    }
}
