// Stands for the JPush client: a push service that can't be reached here; nothing is sent or kept.
package cn.jpush.android.api

import android.content.Context
import android.util.Log

object JPushInterface {
    const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"
    const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"
    private var debug = false

    fun init(context: Context) {
        if (debug) Log.d("JPush", "init ${context.packageName}")
    }

    fun setDebugMode(debug: Boolean) {
        this.debug = debug
    }

    fun setAlias(context: Context, sequence: Int, alias: String) {}
}
