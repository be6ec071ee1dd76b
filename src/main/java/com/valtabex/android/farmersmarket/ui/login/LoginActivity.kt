/*
 * Login screen that checks a mobile number and password, calls the login API on an IO thread and
 * handles the reply on the main thread. On success it caches the phone, token and auto-login flag,
 * sets the global login state and posts LOGIN_SUCCESS. It also links to registration, password
 * reset and quick login, and starts WeChat login. An event subscriber fills in the account after
 * registration and closes the screen after either kind of login.
 */
package com.valtabex.android.farmersmarket.ui.login

import android.annotation.SuppressLint
import android.os.Bundle
import com.valtabex.android.common.Constant
import com.valtabex.android.common.base.BaseActionBarActivity
import com.valtabex.android.common.base.BaseResultEntity
import com.valtabex.android.common.base.BaseUser
import com.valtabex.android.common.entity.TokenEntity
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.isMobileNO
import com.valtabex.android.common.loading
import com.valtabex.android.common.localCache
import com.valtabex.android.farmersmarket.R
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class LoginActivity : BaseActionBarActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setConfirmButtonOnClickListener("注册") {
            startActivity<RegisteredActivity>()
        }
        registerEvent()
        wxInit()
        setWxSwipeBack()
        forgetPasswordText.setOnClickListener {
            startActivity<ForgetPasswordActivity>()
        }
        //手机号快速登录
        quickLoginText.setOnClickListener {
            // Finishing first means pressing back from quick login does not return to this screen.
            finish()
            startActivity<QuickLoginActivity>()
        }
        login.setOnClickListener {
            login()
        }
        wechatLogin.setOnClickListener {
            loading(true)
            wxLogin()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onMessageEvent(eventMessage: EventMessage) {
        if (eventMessage.state == EventMessage.EventState.REGISTERED_OK) {
            // REGISTERED_OK events must carry a BaseUser, or this cast throws.
            val user = eventMessage.`object` as BaseUser
            accountEdit.setText(user.mobile)
        } else if (eventMessage.state == EventMessage.EventState.LOGIN_SUCCESS) {
            finish()
        } else if (eventMessage.state == EventMessage.EventState.WECHAT_LOGIN_OK) {
            finish()
        }
    }

    //检查手机帐号和密码是否合法
    private fun check(): Boolean {
        // Both checks always run, so a bad phone and a blank password show two toasts, phone
        // first, and the result is false.
        var result = true
        if (accountEdit.text.toString().isNotBlank() && accountEdit.text.toString().isMobileNO()) {
        } else {
            toast("请输入正确的手机号")
            result = false
        }
        // The password is only checked for being blank; no length or format rule applies.
        if (passwordEdit.text.toString().isBlank()) {
            toast("请输入密码")
            return false
        }
        return result
    }

    private fun login() {
        if (check()) {
            loading(true)
            val disposable = ApiServiceClient.loginApiService.login(accountEdit.text.toString(), passwordEdit.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t: BaseResultEntity<TokenEntity>? ->
                    loading(false)
                    // Only code 200 counts as success; any other code, or a null result, shows the
                    // server message instead.
                    if (t?.code == 200) {
                        localCache(this, Constant.USER_PHONE_KEY, accountEdit.text.toString())
                        // t is non-null here because t?.code matched 200.
                        localCache(this, Constant.TOKEN_KEY, t!!.data.token)
                        // The cached token and flag persist the login, while the Constant fields
                        // hold it for the running process.
                        localCache(this, Constant.IS_AUTO_LOGIN, true)
                        Constant.IS_LOGIN = true
                        Constant.TOKEN = t.data.token
                        loge("TOKEN received")
                        toast("登录成功")
                        finish()
                        // Other subscribers learn of the login through this event, which also
                        // reaches this activity's own handler.
                        postEvent(EventMessage.EventState.LOGIN_SUCCESS, "")
                    } else {
                        toast("${t?.message}")
                    }
                }, { e: Throwable ->
                    loading(false)
                    // Network and parsing errors all show the same generic failure text.
                    toast("登录失败")
                })
            addDisposable(disposable)
        }
    }
}
