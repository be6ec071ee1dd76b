/*
 * Logs a user in with a phone number and an SMS code. Requesting a code validates the number, asks
 * the server whether it is registered, and only then requests the code. A successful request
 * records the number in regPhone. Logging in then requires the field to still match regPhone and
 * the code to be non-blank before calling phoneLogin. A success caches the token and login flags
 * and posts LOGIN_SUCCESS. COUNTDOWN events and the request path share control of whether the
 * get-code button is clickable.
 */
package com.valtabex.android.farmersmarket.ui.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActionBarActivity
import com.valtabex.android.common.base.BaseUser
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.getLocalCache
import com.valtabex.android.common.isMobileNO
import com.valtabex.android.common.loading
import com.valtabex.android.common.localCache
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_quick_login.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class QuickLoginActivity : BaseActionBarActivity() {

    // 验证码对应的手机号码
    private var regPhone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_login)
        setConfirmButtonOnClickListener("注册"){
            startActivity<RegisteredActivity>()
        }
        registerEvent()
        wxInit()
        setWxSwipeBack()
        // Prefills the number that login() cached on a previous success, or an empty string on
        // first use.
        val phone = getLocalCache(this, Constant.USER_PHONE_KEY, "")
        phoneEdit.setText(phone)

        verificationCodeText.setOnClickListener {
            if(check()){
                loading(this,true)
                getVerificationCode()
                // Disabled at once so repeated taps cannot fire parallel requests; the failure
                // paths or a COUNTDOWN of 0 enable it again.
                verificationCodeText.isClickable=false
            }
        }

        forgetPasswordText.setOnClickListener {
            startActivity<ForgetPasswordActivity>()
        }

        // Closes this screen and opens the password login screen in its place.
        accountLoginText.setOnClickListener {
            finish()
            startActivity<LoginActivity>()
        }

        login.setOnClickListener {
            login()
        }

        wechatLogin.setOnClickListener {
            loading(this,true)
            wxLogin()
        }



    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onMessageEvent(eventMessage: EventMessage){
        when(eventMessage.state){
            EventMessage.EventState.REGISTERED_OK->{
                // After registration, the new user's mobile number is copied into the phone field.
                val user = eventMessage.`object` as BaseUser
                phoneEdit.setText(user.mobile)
            }
            EventMessage.EventState.LOGIN_SUCCESS->{
                finish()
            }

            EventMessage.EventState.WECHAT_LOGIN_OK->{
                finish()
            }
            EventMessage.EventState.COUNTDOWN->{
                val countDown = eventMessage.`object` as Int
                // For example, a COUNTDOWN of 45 keeps the button disabled and shows the seconds
                // left, while 0 restores the original label and clickability.
                if (countDown!=0){
                    verificationCodeText.isClickable=false
                    verificationCodeText.text="${countDown}秒后重新获取"
                }else{
                    verificationCodeText.isClickable=true
                    verificationCodeText.text="获取验证码"
                }
            }
        }

    }

    /**
     * Fails with a toast when the field is blank or isMobileNO rejects it.
     */
    private fun check():Boolean{

        if(phoneEdit.text.toString().isBlank() || !isMobileNO(phoneEdit.text.toString())){
            toast("请输入正确的手机号")
            return false
        }

        return true
    }

    /**
     * Both checks always run, so two toasts can appear together. Because regPhone starts empty,
     * logging in before a code has been sent fails the first check.
     */
    private fun checkVerificationCode():Boolean{
        var flag = true
        if(regPhone != phoneEdit.text.toString()){
            toast("手机号不正确")
            flag=false
        }
        // 验证码只经短信到达用户, 由服务端校验
        if(verificationCodeEdit.text.toString().isBlank()){
            toast("验证码不正确")
            flag=false
        }
        return flag
    }

    /**
     * Runs checkTelephone on the io thread, then reacts on the main thread to whether the number
     * is registered.
     */
    private fun getVerificationCode() {
        val loginApiService=ApiServiceClient.loginApiService
        val disposable = loginApiService.checkTelephone(phoneEdit.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // A true data value means the number is registered, so the countdown starts
                    // before the code is even requested.
                    if(it.data){
                        countdown()
                    }else{
                        loading(this@QuickLoginActivity,false)
                        toast("该手机号未注册")
                        verificationCodeText.isClickable = true
                    }
                }
                .observeOn(Schedulers.io())
                .flatMap{
                    // Only a registered number reaches getAuthCode; its reply is handled on the
                    // main thread below.
                    if(it.data) loginApiService.getAuthCode(phoneEdit.text.toString())
                    else null
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    loading(this@QuickLoginActivity,false)
                    if(it.code==200){
                        toast("验证码发送成功")
                        // Binds the sent code to this exact number, so editing the field
                        // afterwards makes checkVerificationCode fail.
                        regPhone = phoneEdit.text.toString()
                        hint_img.setBackgroundResource(R.mipmap.icon_selected_green)
                        hint_text.text = "验证码已发送，可能会有延后,请耐心等候"
                        verificationCodeHint.visibility = View.VISIBLE
                    }else{
                        toast(it.message)
                    }
                },{e->
                    loading(this@QuickLoginActivity,false)
                    // On any stream error, loading is hidden and the button becomes usable again.
                    verificationCodeText.isClickable = true
                })

        addDisposable(disposable)
    }

    private fun login(){
        // No request is made unless checkVerificationCode passes.
        if(checkVerificationCode()){
            loading(this,true)
            val loginApiService = ApiServiceClient.loginApiService
            val disposable =
                loginApiService.phoneLogin(phoneEdit.text.toString(), verificationCodeEdit.text.toString()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe({
                        loading(this,false)
                        if (it?.code == 200) {
                            // Stores the phone for prefill, the token, and the auto-login flag,
                            // then mirrors the login state and token in the Constant globals.
                            localCache(this,Constant.USER_PHONE_KEY,phoneEdit.text.toString())
                            localCache(this,Constant.TOKEN_KEY,it.data.token)
                            localCache(this,Constant.IS_AUTO_LOGIN,true)
                            Constant.IS_LOGIN=true
                            Constant.TOKEN=it.data.token
                            toast("登录成功")
                            finish()
                            // Posted after finish(), so anything that subscribes to LOGIN_SUCCESS
                            // is told of the login.
                            postEvent(EventMessage.EventState.LOGIN_SUCCESS, "")
                        } else {
                            toast(it?.message.toString())

                        }

                    }, {e->
                        loading(this,false)
                        // Network or parse failures only show a generic failure toast, and nothing
                        // is cached.
                        toast("登录失败")
                    })
            addDisposable(disposable)
        }


    }
}
