/*
 * Runs the My tab and personal-info screens under Robolectric against the backend behind
 * ApiServiceClient. Each test arranges data with direct API calls, starts screens through start
 * and asserts what they show and which activities they launch. start records each controller so
 * close destroys it after the test. TestHost.waitUntil holds the assertions until the asynchronous
 * network results have arrived.
 */
package com.valtabex.android.farmersmarket

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.flyco.tablayout.CommonTabLayout
import com.valtabex.android.common.Constant
import com.valtabex.android.common.getLocalCache
import com.valtabex.android.common.localCache
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.MainActivity
import com.valtabex.android.farmersmarket.ui.SplashActivity
import com.valtabex.android.farmersmarket.ui.my.address.AddressListActivity
import com.valtabex.android.farmersmarket.ui.my.collection.CollectionActivity
import com.valtabex.android.farmersmarket.ui.my.info.BindPhoneActivity
import com.valtabex.android.farmersmarket.ui.my.info.NickSetActivity
import com.valtabex.android.farmersmarket.ui.my.info.PersonalInfoActivity
import com.valtabex.android.farmersmarket.ui.my.info.PhoneVerificationActivity
import com.valtabex.android.farmersmarket.ui.my.message.MessageActivity
import com.valtabex.android.farmersmarket.ui.my.order.OrderActivity
import com.valtabex.android.farmersmarket.ui.my.setting.SystemSettingActivity
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import kotlin.random.Random

/** My page with its logout, and personal info. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = ApiServiceClient.apiService
    private val open = mutableListOf<ActivityController<*>>()

    /**
     * The controller is recorded before setup, so close also destroys one whose setup throws.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).also { open += it }.setup()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each call yields the next
     * started activity.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @After
    fun close() = open.forEach { it.destroy() }

    @Test
    fun myTabShowsTheMemberAndLeadsOn() {
        val phone = TestHost.newMember()
        val json = """{"name":"张三","phoneNumber":"$phone","province":"北京市","city":"北京市","region":"东城区","detailAddress":"1号"}"""
        val address = api.addAddress(RequestBody.create(MediaType.parse("application/json"), json)).blockingFirst().data
        val product = api.getNewProductList().blockingFirst().data.first()
        api.addProductToCart(product.id, product.skuStockList.first().id, 10).blockingFirst()
        val line = api.getCartList().blockingFirst().data.first().id
        val order = api.generateOrder(address.id, 1, "08:00-10:00", "$line").blockingFirst().data.order
        // Paying through the backend route gives one paid order. The badge check below expects it
        // as 1 on pending_receipt and 0 on preparing.
        TestHost.post("pay/notify?orderId=${order.id}&payType=1")
        // Sets the avatar to a product picture so head_img must change from its first drawable.
        api.updateUserInfo(product.pic, null).blockingFirst()
        // The cached token lets MainActivity start logged in.
        localCache(app, Constant.TOKEN_KEY, Constant.TOKEN)
        val main = start(MainActivity::class.java).get()
        // A lambda, because image loading replaces the drawable after a delay.
        val face = { main.findViewById<ImageView>(R.id.head_img).drawable }
        val before = face()
        val tabs = main.findViewById<CommonTabLayout>(R.id.tabLayout)
        // Child 3 is the fourth tab, the My page.
        tabs.getChildAt(3).performClick()
        // The identity compare waits until the drawable is replaced, not just present.
        TestHost.waitUntil { main.text(R.id.name).isNotEmpty() && face() != null && face() !== before }
        assertEquals(phone.take(3) + "****" + phone.drop(7), main.text(R.id.name))
        assertNotEquals(R.mipmap.icon_placeholder, shadowOf(face()).createdFromResId)
        // The notice badge must match the server's unread count for type 0.
        assertEquals(listOf(0, 1, api.getUnReadCount(0, null).blockingFirst().data),
            listOf(R.id.preparing, R.id.pending_receipt, R.id.notice_layout).map { badge(main.findViewById(it)) })
        main.click(R.id.customer_service)
        assertEquals(Uri.parse("tel:4008001234"), main.next().data)
        val entries = mapOf(R.id.top_bar to PersonalInfoActivity::class.java, R.id.my_order to OrderActivity::class.java,
            R.id.my_collection to CollectionActivity::class.java, R.id.address_manage to AddressListActivity::class.java,
            R.id.notice_layout to MessageActivity::class.java, R.id.setting to SystemSettingActivity::class.java)
        // Each click consumes its own started intent, so every entry is checked against the screen
        // it opened.
        entries.forEach { (id, screen) -> main.click(id); assertEquals(screen.name, main.next().component!!.className) }
        start(MessageActivity::class.java)
        // Opening the message center must clear the notice badge on the still-running main screen.
        TestHost.waitUntil { badge(main.findViewById(R.id.notice_layout)) == 0 }
        main.click(R.id.pending_receipt)
        // pending_receipt opens the order list at tab index 2.
        assertEquals(2, main.next().getIntExtra("index", 0))
        main.click(R.id.logout)
        assertFalse(Constant.IS_LOGIN)
        // The concatenation is empty only when both the in-memory token and the cached one are
        // empty.
        assertEquals("", Constant.TOKEN + getLocalCache(app, Constant.TOKEN_KEY, ""))
        assertEquals(0, tabs.currentTab)
        // A fresh splash must not log the member back in.
        start(SplashActivity::class.java)
        assertFalse(Constant.IS_LOGIN)
        // While logged out, the My tab shows a toast and leaves tab 0 selected.
        tabs.getChildAt(3).performClick()
        assertEquals("请先登录", toast())
        assertEquals(0, tabs.currentTab)
    }

    @Test
    fun personalInfoChangesAvatarNicknameAndPhone() {
        val phone = TestHost.newMember()
        val screen = start(PersonalInfoActivity::class.java)
        val info = screen.get()
        TestHost.waitUntil { info.text(R.id.mobile) == phone }
        // The permissions are granted before the avatar tap, so it goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        info.click(R.id.head_img)
        val pick = shadowOf(info).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A real product image is written as the chosen file, so the uploaded bytes can be
        // compared with it below.
        val face = File(app.cacheDir, "face.png").apply { writeBytes(URL(api.getNewProductList().blockingFirst().data.last().pic).readBytes()) }
        // Feeds the picked file back as the picker's result.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(face)))
        // Waits for the upload to reach the server before comparing bytes.
        TestHost.waitUntil { api.getUserInfo().blockingFirst().data.icon != null }
        assertArrayEquals(face.readBytes(), URL(api.getUserInfo().blockingFirst().data.icon).readBytes())

        info.click(R.id.nick_name)
        val nick = start(NickSetActivity::class.java, info.next()).get()
        nick.type(R.id.edit, "菜园子")
        nick.click(R.id.rightText)
        TestHost.waitUntil { nick.isFinishing }
        assertEquals("设置成功", toast())

        info.click(R.id.mobile)
        val verify = start(PhoneVerificationActivity::class.java, info.next()).get()
        verify.click(R.id.submit)
        assertEquals("验证码不正确", toast())
        // Gets a real code for the current number, and then checks that a wrong one is refused.
        val code = verify.smsCode(phone = phone)
        verify.refusesWrongCode(code, R.id.submit)
        verify.type(R.id.verificationCodeEdit, code)
        verify.click(R.id.submit)
        TestHost.waitUntil { verify.isFinishing }
        val bind = start(BindPhoneActivity::class.java, verify.next()).get()
        // "159" plus 8 zero-padded digits always gives 11 digits; for example 42 becomes
        // 15900000042.
        val newPhone = "159%08d".format(Random.nextInt(100_000_000))
        bind.type(R.id.verificationCodeEdit, bind.smsCode(R.id.phoneNumber, newPhone))
        bind.click(R.id.submit)
        TestHost.waitUntil { bind.isFinishing }
        assertEquals("绑定成功", toast())
        // Pausing and resuming lets the info screen reload, after which it must show the new
        // number and the new nickname.
        screen.pause().resume()
        TestHost.waitUntil { info.text(R.id.mobile) == newPhone }
        assertEquals("菜园子", info.text(R.id.nick_name))
    }
}
