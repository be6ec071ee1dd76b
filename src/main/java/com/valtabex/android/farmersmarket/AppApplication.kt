/*
 * Application class that stores itself in a static instance and sets up SDKs before any activity
 * runs: swipe-back tracking, multidex, WeChat API registration, AutoSize units and JPush push. The
 * init block runs during construction, so instance is set before onCreate and before anything that
 * reads it.
 */
package com.valtabex.android.farmersmarket

import android.support.multidex.MultiDex
import android.support.multidex.MultiDexApplication
import cn.jpush.android.api.JPushInterface
import com.valtabex.android.common.Constant
import com.gw.swipeback.tools.WxSwipeBackActivityManager
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import me.jessyan.autosize.AutoSizeConfig
import me.jessyan.autosize.unit.Subunits

class AppApplication : MultiDexApplication() {

    companion object {
        /**
         * Assigned in the init block, so reading it before the application object is constructed
         * throws UninitializedPropertyAccessException.
         */
        lateinit var instance: AppApplication
    }

    private lateinit var iwxapi: IWXAPI

    init {
        instance = this
        WxSwipeBackActivityManager.getInstance().init(this)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        //this代表application实例, Constant.WECHAT_APP_ID代表微信注册的appId（在微信开发平台注册，获取），
        iwxapi = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APP_ID)
        //注册Id，注册到微信平台里面
        iwxapi.registerApp(Constant.WECHAT_APP_ID)

        val config = AutoSizeConfig.getInstance()
        config.unitsManager.setSupportDP(false) //是否支持dp(屏幕适配过程中，逻辑像素转换为物理像素)
            .setSupportSP(false) //是否支持sp
            .setSupportSubunits(Subunits.MM)

        //初始化极光推送
        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)

    }

}
