/*
 * Receives WeChat Pay results from the SDK: onCreate and onNewIntent pass the intent to iwxapi,
 * which calls onResp. Only pay-type responses are handled. Each one is posted on EventBus as
 * WECHAT_PAY_SUCCESS or WECHAT_PAY_ERROR with the error code as payload, and the activity then
 * closes itself. Responses of any other type leave it open.
 */
package com.valtabex.android.farmersmarket.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.valtabex.android.common.Constant
import com.valtabex.android.common.event.EventMessage
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.toast

/**
 *
 * 微信支付回调的 WXPayEntryActivity
 *
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var iwxapi: IWXAPI
    override fun onResp(resp: BaseResp) {
        //5 =  ConstantsAPI.COMMAND_PAY_BY_WX「微信消息（微信支付）结果事件类型」
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Success closes without a toast. ERR_COMM, cancel and any other code all post
            // WECHAT_PAY_ERROR, so subscribers can tell them apart only by the errCode payload.
            when(resp.errCode){
                BaseResp.ErrCode.ERR_OK ->{
                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.WECHAT_PAY_SUCCESS, resp.errCode))
                    finish()
                }
                BaseResp.ErrCode.ERR_COMM ->{
                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.WECHAT_PAY_ERROR, resp.errCode))
                    toast("支付失败 -1")
                    finish()
                }
                //取消
                BaseResp.ErrCode.ERR_USER_CANCEL ->{
                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.WECHAT_PAY_ERROR, resp.errCode))
                    toast("支付取消")
                    finish()
                }
                else ->{
                    EventBus.getDefault().post(EventMessage(EventMessage.EventState.WECHAT_PAY_ERROR, resp.errCode))
                    toast("支付失败 other")
                    // Only this catch-all branch sets a result before finishing.
                    setResult(RESULT_OK)
                    finish()
                }
            }

        }
    }

    override fun onReq(req: BaseReq) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iwxapi = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APP_ID)
        iwxapi.registerApp(Constant.WECHAT_APP_ID)
        iwxapi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the intent just handed to the SDK.
        setIntent(intent)
        iwxapi.handleIntent(intent, this)
    }
}
