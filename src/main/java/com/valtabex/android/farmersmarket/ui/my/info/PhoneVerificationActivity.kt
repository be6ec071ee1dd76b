/*
 * First step of changing the phone number. onCreate shows the masked current number and wires two
 * buttons. The code button runs getVerificationCode, which checks the number is registered, starts
 * the countdown and requests an SMS. Submit sends the typed code with phoneLogin, and on success
 * moves to BindPhoneActivity. The code button's clickability is shared with the global
 * Constant.IS_COUNTDOWN flag and with COUNTDOWN events arriving in onMessageEvent.
 */
package com.valtabex.android.farmersmarket.ui.my.info

import android.annotation.SuppressLint
import android.os.Bundle
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.loading
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_phone_verification.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * 更换手机号第一步: 用短信验证码验证当前手机号 (extra "phone"), 通过后到 [BindPhoneActivity] 绑定新手机号
 */
class PhoneVerificationActivity : GreenActionBarActivity() {

    private var phone = ""

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_verification)
        setActionBarTitle("验证手机号")
        // A missing extra becomes an empty string.
        phone = intent.getStringExtra("phone") ?: ""
        registerEvent()
        // Needs at least 7 characters, else substring throws; for example 13912345678 shows
        // 139****5678.
        phoneText.text = "当前手机号: ${phone.substring(0, 3)}****${phone.substring(7)}"
        verificationCodeText.setOnClickListener {
            loading(true)
            // Disabled before the request so repeated taps send one request. It is re-enabled on
            // an error, on an unregistered number, or when a COUNTDOWN event reaches 0.
            verificationCodeText.isClickable = false
            getVerificationCode()
        }
        // A countdown still running from earlier keeps the button disabled on entry, until the
        // countdown events free it.
        if (Constant.IS_COUNTDOWN) {
            verificationCodeText.isClickable = false
        }
        submit.setOnClickListener {
            // Only blankness is checked here; any other code goes to the server.
            if (verificationCodeEdit.text.toString().isBlank()) {
                toast("验证码不正确")
            } else {
                // 验证码只经短信到达用户, 由服务端校验 (当前手机号的验证码登录)
                loading(true)
                addDisposable(ApiServiceClient.loginApiService.phoneLogin(phone, verificationCodeEdit.text.toString())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        loading(false)
                        // Only code 200 counts as verified. Other codes show the server's message
                        // and keep the user on this screen.
                        if (it.code == 200) {
                            startActivity<BindPhoneActivity>()
                            finish()
                        } else {
                            toast(it.message)
                        }
                    }, {
                        loading(false)
                        toast("验证失败")
                    }))
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage) {
        // Other states are ignored. COUNTDOWN carries the seconds left as an Int: 42 shows the
        // retry text and keeps the button disabled, while 0 restores the label and re-enables it.
        if (event.state == EventMessage.EventState.COUNTDOWN) {
            val countDown = event.getObject() as Int
            verificationCodeText.isClickable = countDown == 0
            verificationCodeText.text = if (countDown != 0) "${countDown}秒后重新获取" else "获取验证码"
        }
    }

    /**
     * checkTelephone runs on io, and doOnNext switches to the main thread because it touches
     * views. getAuthCode is then called on io only for a registered number. The final result
     * returns to the main thread. An error from either call reaches the error handler, which
     * clears loading and unlocks the button.
     */
    private fun getVerificationCode() {
        val loginApiService = ApiServiceClient.loginApiService
        val disposable = loginApiService.checkTelephone(phone)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext {
                if (it.data) {
                    // The countdown starts as soon as the number is known to be registered, before
                    // the SMS request has answered.
                    countdown()
                } else {
                    loading(false)
                    toast("该手机号未注册")
                    verificationCodeText.isClickable = true
                }
            }
            .observeOn(Schedulers.io())
            .flatMap { if (it.data) loginApiService.getAuthCode(phone) else Observable.empty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                loading(false)
                if (it.code == 200) {
                    toast("验证码发送成功")
                } else {
                    toast(it.message)
                }
            }, {
                loading(false)
                verificationCodeText.isClickable = true
            })
        addDisposable(disposable)
    }
}
