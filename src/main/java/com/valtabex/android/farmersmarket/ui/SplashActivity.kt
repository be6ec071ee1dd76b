/*
 * Shows the splash layout, copies a cached login token into Constant, and after a short delay
 * opens MainActivity and closes itself. While the activity exists it keeps an InnerRecevier
 * registered for ACTION_CLOSE_SYSTEM_DIALOGS broadcasts and unregisters it in onDestroy.
 */
package com.valtabex.android.farmersmarket.ui

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.valtabex.android.common.Constant
import com.valtabex.android.common.getLocalCache
import com.valtabex.android.common.base.BaseActivity
import com.valtabex.android.common.recevier.InnerRecevier
import com.valtabex.android.farmersmarket.R
import kotlinx.android.synthetic.main.activity_splash.*
import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {
    private val innerReceiver: InnerRecevier by lazy {
        InnerRecevier()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // A blank or missing cached token leaves IS_LOGIN and TOKEN unchanged; this runs before
        // MainActivity starts and reads IS_LOGIN.
        var token = getLocalCache(this, Constant.TOKEN_KEY, "")
        if (!token.isNullOrBlank()) {
            Constant.IS_LOGIN = true
            Constant.TOKEN = token
        }

        // Shows the splash for 800 ms, then replaces it with MainActivity, unless it was closed first.
        container.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            startActivity<MainActivity>()
            finish()
        }, 800)

        val intentFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        registerReceiver(innerReceiver,intentFilter)
    }

    override fun onDestroy() {
        // Matches the single registerReceiver call in onCreate; unregistering a receiver that is
        // not registered throws.
        unregisterReceiver(innerReceiver)
        super.onDestroy()
    }
}
