/*
 * Receives system-dialog-close broadcasts and only logs their reason extra; it changes no state
 * and ignores every other action.
 */
package com.valtabex.android.common.recevier

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 监听 Home 键 / 最近任务键 (ACTION_CLOSE_SYSTEM_DIALOGS)
 */
class InnerRecevier : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
            Log.i("InnerRecevier", "reason: ${intent.getStringExtra("reason")}")
        }
    }
}
