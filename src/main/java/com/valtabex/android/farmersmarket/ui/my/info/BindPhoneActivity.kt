/*
 * Binds a phone number after WeChat login in two stages: requesting an SMS code, then submitting
 * the number together with that code. A code request first checks the number's format locally,
 * then asks the server whether the number is already registered. A code is sent only for an
 * unregistered number, and the number it went to is kept in regPhone. Countdown ticks arrive as
 * COUNTDOWN events on the main thread and switch the code button between disabled and enabled.
 * Submission needs a non-blank code and an unchanged number. On success it stores the login data,
 * posts WECHAT_LOGIN_OK and closes.
 */
package com.valtabex.android.farmersmarket.ui.my.info

import android.annotation.SuppressLint
import android.os.Bundle

import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.GreenActionBarActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.isMobileNO
import com.valtabex.android.common.loading
import com.valtabex.android.common.localCache
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_bind_phone.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast

/**
 * 微信登录后绑定手机号：输入手机号，验证通过后完成绑定。
 */
class BindPhoneActivity : GreenActionBarActivity() {

    /**
     * Set only after the server accepts a code request; checkVerificationCode compares the current
     * field with it, so editing the number after requesting a code blocks submission.
     */
    private var regPhone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        setActionBarTitle("绑定新手机号")
        registerEvent()
        verificationCodeText.setOnClickListener {
            if (checkPhone()) {
                loading(true)
                getVerificationCode()
                // Disabled at once so repeated taps cannot start parallel requests; it is
                // re-enabled on error, for an already registered number, or by a zero countdown
                // tick.
                this@BindPhoneActivity.verificationCodeText.isClickable = false
            }
        }
        // If a countdown is already running when the screen opens, the button stays disabled until
        // a COUNTDOWN event carrying 0 arrives.
        if (Constant.IS_COUNTDOWN) {
            verificationCodeText.isClickable = false
        }
        submit.setOnClickListener {
            if (checkVerificationCode()) {
                bindPhone()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    fun onMessageEvent(event: EventMessage) {
        when (event.state) {
            EventMessage.EventState.COUNTDOWN -> {
                // The payload is the number of seconds left: 45 disables the button and shows
                // "45秒后重新获取", while 0 re-enables it and restores the label.
                val countDown = event.getObject() as Int
                this@BindPhoneActivity.verificationCodeText.apply {
                    if (countDown != 0) {
                        isClickable = false
                        text = "${countDown}秒后重新获取"
                    } else {
                        isClickable = true
                        text = "获取验证码"
                    }
                }
            }
        }

    }

    private fun checkPhone(): Boolean {
        if (this@BindPhoneActivity.phoneNumber.text.toString().isBlank() || !isMobileNO(this@BindPhoneActivity.phoneNumber.text.toString())) {
            toast("请输入正确的手机号")
            return false
        }
        return true
    }

    private fun checkVerificationCode(): Boolean {
        // Both checks always run, so a blank code and a changed number each show their own toast;
        // the result is false if either fails.
        var right = true
        // 验证码只经短信到达用户, 由服务端校验
        if (this@BindPhoneActivity.verificationCodeEdit.text.toString().isBlank()) {
            toast("验证码不正确")
            right = false
        }
        // Example: a code was sent to number A, then the user edits the field to B; this check
        // fails and the bind call is never made.
        if (this@BindPhoneActivity.regPhone != this@BindPhoneActivity.phoneNumber.text.toString()) {
            toast("手机号不正确")
            right = false
        }
        return right
    }

    private fun getVerificationCode() {
        val loginApiService = ApiServiceClient.loginApiService
        val disposable = loginApiService.checkTelephone(this@BindPhoneActivity.phoneNumber.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // data false means the number is free, so the countdown starts; true means it
                    // is already registered, so loading ends and the button is re-enabled.
                    if (!it.data!!) {
                        countdown()
                    } else {
                        loading(false)
                        toast("该手机号已注册")
                        this@BindPhoneActivity.verificationCodeText.isClickable = true
                    }
                }
                .observeOn(Schedulers.io())
                .flatMap {
                    return@flatMap if (!it.data!!) {
                        // The code is requested only for an unregistered number, using the same
                        // field value that was checked.
                        return@flatMap loginApiService.getAuthCode(this@BindPhoneActivity.phoneNumber.text.toString())
                    } else {
                        return@flatMap null
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(false)
                    if (it.code == 200) {
                        toast("验证码发送成功")
                        // Recorded only on a 200 response, so a failed send leaves any earlier
                        // regPhone in place.
                        regPhone = phoneNumber.text.toString()
                    } else {
                        toast(it.message)
                    }
                }, {
                    // Any error from either request ends loading and re-enables the button so the
                    // user can retry.
                    loading(false)
                    this@BindPhoneActivity.verificationCodeText.isClickable = true
                })

        addDisposable(disposable)
    }

    /**
     * 绑定手机
     */
    private fun bindPhone() {
        loading(true, "正在绑定...")
        val apiService = ApiServiceClient.apiService
        val disposable = apiService.weChatUpdateInfo(phoneNumber.text.toString(),verificationCodeEdit.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(false)
                    if (it.code == 200) {
                        toast("绑定成功")
                        // The phone, token and auto-login flag are persisted, and the Constant
                        // fields are updated so the rest of the app sees the logged-in state at
                        // once.
                        localCache(this, Constant.USER_PHONE_KEY, it.data!!.user.phone)
                        localCache(this, Constant.TOKEN_KEY, it.data!!.token)
                        localCache(this, Constant.IS_AUTO_LOGIN, true)
                        Constant.IS_LOGIN = true
                        Constant.TOKEN = it.data!!.token
                        // Sent with an empty payload; the event type alone tells listeners that
                        // the WeChat login has completed.
                        postEvent(EventMessage.EventState.WECHAT_LOGIN_OK, "")
                        finish()
                    } else {
                        toast(it.message)
                    }
                }, {
                    // On error only the loading indicator is dismissed; no message is shown and
                    // the screen stays open.
                    loading(false)
                })
        addDisposable(disposable)
    }
}
