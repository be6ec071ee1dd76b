/*
 * Lets a user reset their password by phone. It checks that the number is registered, asks for an
 * SMS code, starts the shared countdown, and then submits the new password along with the phone
 * and code. EventBus COUNTDOWN events, subscribed through registerEvent, control whether the code
 * button can be tapped and what it says. regPhone stores the number the code was sent to, and
 * checkVerificationCode blocks submission if the phone field has changed since then. Requests run
 * on the io scheduler, results come back on the main thread, and each subscription is passed to
 * addDisposable.
 */
package com.valtabex.android.farmersmarket.ui.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActionBarActivity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.isMobileNO
import com.valtabex.android.common.loading
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_forget_password.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast

class ForgetPasswordActivity : BaseActionBarActivity() {
    //获取验证码时填写的手机号
    private var regPhone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)
        setActionBarTitle("忘记密码")

        registerEvent()

        // When a phone extra is passed in, the number is prefilled and made non-focusable, and the
        // title switches to the change-password wording.
        if(intent.getStringExtra("phone") != null && !intent.getStringExtra("phone").isNullOrBlank()) {
            phoneNumberEdit.setText(intent.getStringExtra("phone"))
            phoneNumberEdit.isFocusable = false
            setActionBarTitle("修改密码")
        }


        // The button is disabled right away so a second tap cannot start a parallel request; the
        // unregistered and error paths in getVerificationCode enable it again.
        verificationCodeText.setOnClickListener {
            loading(this,true)
            getVerificationCode()
            verificationCodeText.isClickable = false
        }
        // Constant.IS_COUNTDOWN outlives this activity, so reopening the screen during a countdown
        // keeps the button disabled until a COUNTDOWN event carrying 0 arrives.
        if(Constant.IS_COUNTDOWN) { //倒计时未结束时不可再次获取验证码
            verificationCodeText.isClickable = false
        }

        passwordEdit1.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            // Every keystroke puts the warning icon and text back, replacing the code-sent hint.
            // The hint panel shows only while the length is outside 6..12: 5 characters shows it,
            // 6 hides it, 13 shows it again.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hint_img.backgroundResource = R.mipmap.icon_warning
                hint_text.text = "密码长度限制为6-12位，或者你可能包含非法字符"
                s?.let {
                    passwordHint.visibility = if(6 > s.length || 12 < s.length){
                        View.VISIBLE
                    }else View.GONE
                }
            }
        })

        submit.setOnClickListener {

            // The && chain stops at the first failing check, so only that check's toast appears;
            // checkPassword can still show more than one toast itself.
            if(checkPhone() && checkPassword() && checkVerificationCode()) {
                loading(this,true)
                updatePassword()
            }

        }


        setWxSwipeBack()
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventMessage) {
        // Only COUNTDOWN is handled, and its object is cast to Int as the seconds remaining.
        when (event.state) {

            EventMessage.EventState.COUNTDOWN -> {
                val count = event.`object` as Int
                if (count == 0) {
                    verificationCodeText.isClickable = true
                    verificationCodeText.text = "获取验证码"
                } else {
                    verificationCodeText.isClickable = false
                    verificationCodeText.text = "${count}秒后重新获取"
                }
            }

        }
    }

    private fun checkPhone(): Boolean {
        if (phoneNumberEdit.text.toString().isBlank()  || !isMobileNO(phoneNumberEdit.text.toString())) {
            toast("请输入正确的手机号")
            return false
        }
        return true
    }

    private fun checkPassword(): Boolean {
        // None of the checks returns early, so an empty field shows both the blank and the
        // too-short toasts; lengths 6 to 12 inclusive pass.
        var isTrue = true
        if (passwordEdit1.text.toString().isBlank()) {
            isTrue = false
            toast("请输入密码")
        }

        if(passwordEdit1.text.toString().length < 6) {
            isTrue = false
            toast("密码不能小于6位")
        }
        if(passwordEdit1.text.toString().length > 12) {
            isTrue = false
            toast("密码长度限制为6-12位")
        }
        return isTrue
    }
    private fun checkVerificationCode(): Boolean {
        var isTrue = true
        //验证码只经短信到达用户, 由服务端校验
        if(verificationCodeEdit.text.toString().isBlank()){
            toast("验证码不正确")
            isTrue = false
        }
        // regPhone stays empty until a code is sent successfully, so submitting before requesting
        // a code fails here.
        if(regPhone != phoneNumberEdit.text.toString()){
            toast("手机号不正确")
            isTrue = false
        }
        return isTrue
    }

    //获取验证码
    private fun getVerificationCode(){
        val loginApiService = ApiServiceClient.loginApiService
        // A true data flag from checkTelephone starts the countdown on the main thread and then
        // chains getAuthCode on io; a false flag hides loading, shows the unregistered toast and
        // enables the button again.
        val disposable= loginApiService.checkTelephone(phoneNumberEdit.text.toString()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { data ->
                    if(data.data){
                        countdown()
                    }else{
                        loading(this,false)
                        toast("该手机号未注册")
                        verificationCodeText.isClickable = true

                    }
                }
                .observeOn(Schedulers.io())
                .flatMap {
                    if (it.data) {
                        loginApiService.getAuthCode(phoneNumberEdit.text.toString())
                    } else {
                        null
                    }

                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data->
                    loading(this,false)
                    if(data.code==200){
                        toast("验证码发送成功")
                        // regPhone is taken from the field at the moment the send succeeds, which
                        // ties later submission to this exact number.
                        regPhone = phoneNumberEdit.text.toString()
                        hint_img.backgroundResource = R.mipmap.icon_selected_green
                        hint_text.text = "验证码已发送，可能会有延后,请耐心等候"
                        hint_text.textColor = resources.getColor(R.color.color999)
                        passwordHint.visibility = View.VISIBLE
                    }else{
                        toast(data.message)
                    }

                },{
                    // On a request error, loading is cleared and the button is enabled again,
                    // without a toast.
                    loading(this,false)
                    verificationCodeText.isClickable = true
                })
        addDisposable(disposable)
    }

    //修改密码
    private fun  updatePassword(){
        // Arguments go in the order password, phone, code. On code 200 the screen closes;
        // otherwise the server message is shown and the form stays open for another try.
        val disposable = ApiServiceClient.loginApiService.updatePassword(passwordEdit1.text.toString(), phoneNumberEdit.text.toString(), verificationCodeEdit.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data->
                    loading(this,false)
                    if(data.code==200){
                        toast("修改密码成功")
                        finish()
                    }else {
                        toast(data.message)
                    }
                }) {
                    toast("修改失败")
                    loading(this,false)
                }
        addDisposable(disposable)
    }
}
