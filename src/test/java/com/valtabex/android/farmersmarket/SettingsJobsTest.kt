/*
 * Walks the system settings screen: the cache size it shows and clears, the version label, the
 * change-password entry and the feedback form. The member's phone is stored in Constant.PHONE
 * first, since the password screen is expected to show it. Activities started from the settings
 * screen are taken from its shadow and started with those same intents, so each screen gets
 * exactly what the settings screen sent.
 */
package com.valtabex.android.farmersmarket

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valtabex.android.common.Constant
import com.valtabex.android.farmersmarket.ui.login.ForgetPasswordActivity
import com.valtabex.android.farmersmarket.ui.my.setting.FeedBackActivity
import com.valtabex.android.farmersmarket.ui.my.setting.SystemSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest : Screens() {
    @Test
    fun cacheVersionPasswordAndFeedback() {
        Constant.PHONE = TestHost.newMember()
        // 2048 bytes in the cache directory show as 2.0 KB.
        File(RuntimeEnvironment.getApplication().cacheDir, "pic").writeBytes(ByteArray(2048))
        val fresh = start(SystemSettingActivity::class.java)
        val size = fresh.findViewById<TextView>(R.id.cacheSize)
        assertEquals("2.0 KB", size.text.toString())
        assertEquals("v1.0.0", fresh.findViewById<TextView>(R.id.version).text.toString())
        size.performClick()
        // Clearing works through posted main-looper tasks, so the looper runs one second of
        // scheduled time before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Both the label and the cache directory must be empty afterwards.
        assertTrue(size.text.isEmpty() && fresh.cacheDir.list()!!.isEmpty())

        fresh.findViewById<View>(R.id.changePassword).performClick()
        val forget = start(ForgetPasswordActivity::class.java, shadowOf(fresh).nextStartedActivity)
        // The password screen opens with the member's phone already filled in.
        assertEquals(Constant.PHONE, forget.findViewById<EditText>(R.id.phoneNumberEdit).text.toString())

        fresh.findViewById<View>(R.id.feedback).performClick()
        val feedback = start(FeedBackActivity::class.java, shadowOf(fresh).nextStartedActivity)
        val edit = feedback.findViewById<EditText>(R.id.edit)
        // Whitespace alone counts as empty feedback and is refused locally.
        edit.setText("  ")
        feedback.findViewById<View>(R.id.right_text_).performClick()
        assertEquals("请填写需要反馈的内容", ShadowToast.getTextOfLatestToast())
        edit.setText("希望增加更多水果")
        feedback.findViewById<View>(R.id.right_text_).performClick()
        // The screen closes only after the backend accepts the feedback.
        TestHost.waitUntil { feedback.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
    }
}
