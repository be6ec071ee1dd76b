/*
 * Handles the WeChat SDK callback for login and share: onCreate and onNewIntent pass the incoming
 * intent to iwxapi, which calls onResp with the result. Share results show a toast and close the
 * activity at once. A login code is exchanged with the server through wechatLogin on an io thread,
 * and the outcome is stored in Constant and the local cache. Failures and login success are posted
 * on EventBus; because the activity subscribes from onCreate until onDestroy, each of these posts
 * also reaches onEventMessage, which closes it. Pending requests live in compositeDisposable and
 * are cleared on destroy.
 */
package com.valtabex.android.farmersmarket.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.valtabex.android.common.Constant
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.isEventRegistered
import com.valtabex.android.common.localCache
import com.valtabex.android.farmersmarket.api.ApiServiceClient
import com.valtabex.android.farmersmarket.ui.my.info.BindPhoneActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 *
 * 微信登录与分享回调的 WXEntryActivity
 *
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Created in onCreate; onNewIntent relies on that having already run.
     */
    private lateinit var iwxapi: IWXAPI
    companion object {
        /**
         * Compared with resp.type to tell a login reply from a share reply.
         */
        private const val RETURN_MSG_TYPE_LOGIN = 1//登录
        private const val RETURN_MSG_TYPE_SHARE = 2//分享
    }
    /**
     * Holds the wechatLogin request so onDestroy can drop it if the activity closes before the
     * server answers.
     */
    private val compositeDisposable = CompositeDisposable()
    override fun onResp(resp: BaseResp) {
        // Cancel and denial are handled the same way. On the login side the activity is closed
        // only when the posted event reaches onEventMessage.
        when(resp.errCode){
            //用户取消
            BaseResp.ErrCode.ERR_USER_CANCEL ->{
                if (resp.type== RETURN_MSG_TYPE_SHARE){
                    toast("分享失败")
                    finish()
                }else{
                    toast("登录失败")
                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.WECHAT_LOGIN_ERR, resp.type))
                }

            }
            BaseResp.ErrCode.ERR_AUTH_DENIED ->{
                if (resp.type== RETURN_MSG_TYPE_SHARE){
                    toast("分享失败")
                    finish()
                }else{
                    toast("登录失败")
                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.WECHAT_LOGIN_ERR, resp.type))
                }
            }
            BaseResp.ErrCode.ERR_OK ->{
                // A successful response whose type matches neither constant gets no handling and
                // leaves the activity open.
                when(resp.type){
                    RETURN_MSG_TYPE_LOGIN -> { //登录回调
                        //用户换取access_token的code，仅在ErrCode为0时有效
                        val code = (resp as SendAuth.Resp).code
                        // The code is sent on an io thread and the result is handled on the main
                        // thread, as toast and startActivity need.
                        compositeDisposable.add(ApiServiceClient.loginApiService.wechatLogin(code)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    // A null or blank phone means the account is not bound yet.
                                    // Only the in-memory token is set, nothing is cached and no
                                    // event is posted, so this activity stays open behind
                                    // BindPhoneActivity.
                                    if (it.data.user.phone.isNullOrBlank()){
                                        Constant.TOKEN = it.data.token
                                        toast("请先绑定手机号")
                                        startActivity<BindPhoneActivity>()
                                    }else{
                                        // For a bound account, the phone, the token and the
                                        // auto-login flag are persisted, the in-memory login state
                                        // is set, and both login events are posted before finish
                                        // is called directly.
                                        localCache(Constant.USER_PHONE_KEY, it.data.user.phone)
                                        localCache(Constant.TOKEN_KEY, it.data.token)
                                        localCache(Constant.IS_AUTO_LOGIN,  true)
                                        Constant.IS_LOGIN= true
                                        Constant.TOKEN = it.data.token
                                        toast("登录成功")
                                        EventBus.getDefault().post(EventMessage(EventMessage.EventState.WECHAT_LOGIN_OK, ""))
                                        EventBus.getDefault().post(EventMessage(EventMessage.EventState.LOGIN_SUCCESS, ""))
                                        finish()
                                    }
                                },{
                                    // As on a refused login: the message, and WECHAT_LOGIN_ERR,
                                    // which also closes this activity.
                                    toast("登录失败")
                                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.WECHAT_LOGIN_ERR, resp.type))
                                }))
                    }
                    RETURN_MSG_TYPE_SHARE -> { //分享回调
                        toast("分享成功")
                        finish()
                    }
                }
            }
            else ->{
                // Any other error code is treated as a failed login, even for a share. It closes
                // the activity through onEventMessage without a toast.
                EventBus.getDefault().post(EventMessage(EventMessage.EventState.WECHAT_LOGIN_ERR, ""))
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(event: EventMessage) {
        // Every state closes the activity. Any EventMessage posted while it is registered ends it,
        // not only the two WeChat ones.
        when (event.state) {

            EventMessage.EventState.WECHAT_LOGIN_OK -> finish()
            EventMessage.EventState.WECHAT_LOGIN_ERR -> finish()
            else -> finish()
        }

    }

    override fun onReq(req: BaseReq) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending wechatLogin call, so its callbacks do not toast or post
        // after the activity is gone.
        compositeDisposable.clear()
        if (isEventRegistered()) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration must come before handleIntent: onResp may post on this thread, and only a
        // registered activity receives the event that finishes it.
        if (!isEventRegistered()) {
            EventBus.getDefault().register(this)
        }
        iwxapi = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APP_ID)
        iwxapi.registerApp(Constant.WECHAT_APP_ID)
        iwxapi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent, which is then handed to the SDK the
        // same way as in onCreate.
        setIntent(intent)
        iwxapi.handleIntent(intent, this)
    }

}
