/*
 * Runs a verification countdown on the main looper. onStartCommand with the TIMING key starts it,
 * tick takes one second off each time it runs, and every value is posted over EventBus.
 * Constant.IS_COUNTDOWN is true while the countdown runs, and the service stops itself when it
 * reaches zero.
 */
package com.valtabex.android.common.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.valtabex.android.common.Constant
import com.valtabex.android.common.event.EventMessage
import org.greenrobot.eventbus.EventBus

/**
 * 公共服务: TIMING 为验证码倒计时, 每秒发送剩余秒数 (COUNTDOWN), 结束时发送 0
 */
class CommonService : Service() {

    enum class Control { TIMING }

    private val handler = Handler(Looper.getMainLooper())
    private var secondsLeft = 0

    private val tick = object : Runnable {
        override fun run() {
            // The count is decremented before posting, so after a start that posts 60, the first
            // tick posts 59 and the last tick posts 0 and then stops.
            secondsLeft--
            post(secondsLeft)
            if (secondsLeft > 0) {
                handler.postDelayed(this, 1000)
            } else {
                Constant.IS_COUNTDOWN = false
                stopSelf()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A TIMING request that arrives while secondsLeft is above zero is ignored, so only one
        // countdown runs at a time.
        if (intent?.getSerializableExtra("key") == Control.TIMING && secondsLeft <= 0) {
            Constant.IS_COUNTDOWN = true
            secondsLeft = COUNTDOWN_SECONDS
            post(secondsLeft)
            handler.postDelayed(tick, 1000)
        }
        // The service is not restarted after its process is killed, and the countdown is then
        // lost.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // True only when the service is destroyed early. A finished countdown has already posted 0
        // and cleared the flag, so this sends the final 0 that subscribers would otherwise never
        // get.
        if (secondsLeft > 0) {
            Constant.IS_COUNTDOWN = false
            post(0)
        }
        super.onDestroy()
    }

    private fun post(seconds: Int) {
        EventBus.getDefault().post(EventMessage(EventMessage.EventState.COUNTDOWN, seconds))
    }

    companion object {
        const val COUNTDOWN_SECONDS = 60
    }
}
