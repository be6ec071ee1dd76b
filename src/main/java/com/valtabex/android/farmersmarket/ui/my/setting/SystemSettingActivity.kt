/*
 * Shows system settings: the current cache size, which clears the cache when tapped, the app
 * version, and links to the password reset and feedback screens. The password screen receives the
 * phone number held in Constant.PHONE.
 */
package com.valtabex.android.farmersmarket.ui.my.setting

import android.annotation.SuppressLint
import android.os.Bundle
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.loading
import com.valtabex.android.common.utils.CommonUtil
import com.valtabex.android.common.utils.DataCleanManagerUtils
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.ui.login.ForgetPasswordActivity
import kotlinx.android.synthetic.main.activity_system_setting.*
import org.jetbrains.anko.startActivity

/**
 * 系统设置
 */
class SystemSettingActivity : GreenActionBarActivity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_setting)
        setActionBarTitle("系统设置")

        cacheSize.text = DataCleanManagerUtils.getTotalCacheSize(this)
        cacheSize.setOnClickListener {
            loading(true, "正在清除中...")
            DataCleanManagerUtils.cleanAllCache(this)
            // After the clear call returns, the spinner stays up for another 800 ms. The size
            // label is then emptied rather than recalculated.
            cacheSize.postDelayed({
                loading(false)
                cacheSize.text = ""
            }, 800)
        }
        version.text = "v${CommonUtil.getAppVersionName(this)}"

        changePassword.setOnClickListener {
            startActivity<ForgetPasswordActivity>("phone" to Constant.PHONE)
        }

        feedback.setOnClickListener {
            startActivity<FeedBackActivity>()
        }
    }
}
