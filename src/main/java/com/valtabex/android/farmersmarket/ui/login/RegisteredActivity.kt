/*
 * Registration screen where a user requests an SMS code for a phone number, then submits the
 * phone, a password and the code to create an account. Tapping the code button validates the
 * phone, asks the server whether it is already registered, and only if not starts a countdown and
 * requests the code. The phone that received a code is stored in regPhone, and registration is
 * blocked unless the phone field still matches it. Countdown ticks arrive as EventBus messages
 * that drive the button label and whether it can be tapped. A successful registration posts
 * REGISTERED_OK with the new user and closes the screen.
 */
package com.valtabex.android.farmersmarket.ui.login

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActionBarActivity
import com.valtabex.android.common.base.BaseUser
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.isMobileNO
import com.valtabex.android.common.loading
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.homepage.WebActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_registered.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * 注册页面：一个注册接口，一个判断手机号是否注册，一个获取验证码
 */
class RegisteredActivity : BaseActionBarActivity() {
    /**
     * Stays empty until a code is sent successfully, so registration is refused if no code has
     * been sent or the phone field was edited afterwards.
     */
    private var regPhone = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registered)
        registerEvent()
        setActionBarTitle("注册")
        // The button is disabled once a request starts. It is re-enabled by a countdown tick of 0,
        // by the already-registered branch, or by a request error.
        verificationCodeText.setOnClickListener {
            if (checkPhone()) {
                loading(true)
                getVerificationCode()
                verificationCodeText.isClickable = false
            }
        }
        // If a countdown is already running, the button starts disabled and waits for the next
        // COUNTDOWN event.
        if (Constant.IS_COUNTDOWN) {
            verificationCodeText.isClickable = false
        }
        passwordEdit1.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every keystroke resets the hint to the warning icon and text, replacing the green
            // code-sent hint. The hint shows for lengths outside 6–12: 5 characters shows it, 6
            // hides it, and 13 shows it again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hint_img.setBackgroundResource(R.mipmap.icon_warning)
                hint_text.text = "密码长度限制为6-12位，或者你可能包含非法字符"
                s?.let {
                    passwordHint.visibility = if (6 > s.length || 12 < s.length) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }
            }
        })
        registerAccount.setOnClickListener {
            // && short-circuits, so only the first failing check shows a toast.
            if (checkPhone()&&checkPassword()&& checkVerificationCode()){
                loading(true)
                registerAccount()
            }
        }
        userAgreement.setOnClickListener {
            startActivity<WebActivity>("url" to "http://api.market.example/html/yonghuxieyi.html","name" to "用户协议")
        }
        privacy.setOnClickListener {
            startActivity<WebActivity>("url" to "http://api.market.example/html/yinsi.html","name" to "隐私权政策")
        }
        userAgreement.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        privacy.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        setWxSwipeBack()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onMessageEvent(event: EventMessage) {
        // Messages without a state, and all states other than COUNTDOWN, are ignored.
        event.state?.let {
            when (it) {
                EventMessage.EventState.COUNTDOWN -> {
                    event.`object` as Int
                    // The payload is the seconds left. For example, 45 shows "45秒后重新获取" and keeps
                    // the button disabled, while 0 restores the original label and tap handling.
                    if (event.`object` == 0) {
                        verificationCodeText.isClickable = true
                        verificationCodeText.text = "获取验证码"
                    } else {
                        verificationCodeText.isClickable = false
                        verificationCodeText.text = "${event.`object`}秒后重新获取"
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * A blank field and a number that fails isMobileNO both lead to the same toast and return
     * false.
     */
    private fun checkPhone(): Boolean {
        if (phoneNumberEdit.text.toString().isNotBlank()) {
            if (phoneNumberEdit.text.toString().isMobileNO())
                return true
        }
        toast("请输入正确的手机号")
        return false
    }

    private fun checkPassword(): Boolean {
        var flag = true
        if(passwordEdit1.text.toString().isBlank()){
            toast("请输入密码")
            flag=false
        }
        // A blank password also has length 0, so it returns false here after both toasts. Lengths
        // of 6 through 12 pass.
        if(passwordEdit1.text.toString().length<6){
            toast("密码不能小于6位")
            return false
        }
        if(passwordEdit1.text.toString().length>12){
            toast("密码长度限制为6-12位")
            return false
        }

        return flag
    }

    private fun checkVerificationCode():Boolean{
        var flag = true
        // 验证码只经短信到达用户, 由服务端校验
        if (verificationCodeEdit.text.toString().isBlank()) {
            toast("验证码不正确")
            flag = false
        }
        // This compares the current phone field with the number the code was sent to. A blank code
        // with a matching phone still returns false after one toast.
        if (regPhone != phoneNumberEdit.text.toString()){
            toast("手机号不正确")
            return false
        }

        return flag
    }

    private fun getVerificationCode() {
        val loginApiService = ApiServiceClient.loginApiService
        // The first request reports whether the number is already registered, with data true
        // meaning it is.
        val judgeTel = loginApiService.checkTelephone(phoneNumberEdit.text.toString()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        // This runs on the main thread before the second request. It starts the countdown only for
        // an unregistered number.
        addDisposable(judgeTel.doOnNext {
            if (!it.data!!) {
                countdown()//获取验证码倒计时
            } else {
                loading(false)
                toast("该手机号已注册")
                verificationCodeText.isClickable = true
            }
        }.observeOn(Schedulers.io())
                .flatMap {
                    if (!it.data!!) {
                        loginApiService.getAuthCode(phoneNumberEdit.text.toString())// 获取短信验证码
                    } else {
                        null
                    }

                }.observeOn(AndroidSchedulers.mainThread()).subscribe({
                    loading(false)
                    // On code 200, the number is stored as regPhone and the green waiting hint is
                    // shown. Any other code shows the server's message instead.
                    if (it.code == 200) {
                        toast("验证码发送成功")
                        regPhone =phoneNumberEdit.text.toString()
                        hint_img.setBackgroundResource(R.mipmap.icon_selected_green)
                        hint_text.text = "验证码已发送，可能会有延后,请耐心等候"
                        hint_text.setTextColor(resources.getColor(R.color.color999))
                        passwordHint.visibility=View.VISIBLE
                    } else {
                        toast(it.message)
                    }
                }, {
                    loading(false)
                    verificationCodeText.isClickable = true
                }))
    }

    private fun registerAccount(){
        // On code 200, the screen posts REGISTERED_OK with a BaseUser built from the phone so
        // subscribers can react, then finishes. Any other code shows the server's message, and a
        // request error shows a generic failure toast.
        addDisposable(ApiServiceClient.loginApiService.register(phoneNumberEdit.text.toString(), passwordEdit1.text.toString(), phoneNumberEdit.text.toString(),verificationCodeEdit.text.toString()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe ({
            loading(false)
            if (it.code == 200) {
                toast("注册成功")
                postEvent(EventMessage.EventState.REGISTERED_OK, BaseUser(phoneNumberEdit.text.toString()))
                finish()
            } else {
                toast(it.message)
            }
        },{
            toast("注册失败")
            loading(false)
        }))

    }
}
