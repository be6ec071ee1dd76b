/*
 * Turns a tapped push notification into an EventMessage on the default EventBus. The JSON extra
 * decides the kind: an "orderId" key gives an order event, and a "linkTo" key gives a system
 * event. If no EventMessage subscriber is registered, the app is only launched and the event is
 * dropped.
 */
package com.valtabex.android.farmersmarket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.valtabex.android.common.event.EventMessage
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * 打开推送通知: {"orderId"} 为订单推送 (PUSH_ORDER), {"linkTo", "url"} 为系统推送 (PUSH_SYSTEM)
 */
class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only opened notifications count; received ones and other actions end here.
        if (intent.action != JPushInterface.ACTION_NOTIFICATION_OPENED) return
        val event = try {
            // A missing extra returns early. Malformed JSON, or a "linkTo" that is not an int, is
            // caught below and drops the notification.
            val extra = JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA) ?: return)
            when {
                // "orderId" wins when both keys are present, because it is tested first.
                extra.has("orderId") -> EventMessage(EventMessage.EventState.PUSH_ORDER, extra.getLong("orderId"))
                extra.has("linkTo") -> EventMessage(EventMessage.EventState.PUSH_SYSTEM,
                    mapOf("linkTo" to extra.getInt("linkTo"), "url" to extra.optString("url")))
                else -> return
            }
        } catch (e: JSONException) {
            return
        }
        // A registered subscriber is taken as the sign that the UI is alive. Without one, nothing
        // is queued for later.
        if (!EventBus.getDefault().hasSubscriberForEvent(EventMessage::class.java)) {
            // 应用未运行: 只打开应用
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                // NEW_TASK is needed because a receiver's context is not an Activity.
                context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return
        }
        EventBus.getDefault().post(event)
    }
}
