/*
 * Common base for the app's screens: onCreate applies the immersive status bar, black navigation
 * bar and fixed portrait orientation, adds the screen to ActivityCollector, and creates the
 * RxPermissions helper and location client that later helpers rely on. Subscriptions passed to
 * addDisposable, the EventBus registration and the location client are all released in onDestroy.
 * Protected helpers wrap WeChat login and payment, Alipay payment, swipe-back layouts and bar
 * styling; the WeChat ones need wxInit first because they read iwxapi with a non-null assertion.
 * getResources and onResume both reapply AutoSize density.
 */
package com.valtabex.android.common.base

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.valtabex.android.common.ActivityCollector
import com.valtabex.android.common.Constant
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.pay.WxConfig
import com.valtabex.android.common.service.CommonService
import com.valtabex.android.common.utils.SystemBarHelper
import com.valtabex.android.common.aliPay
import com.valtabex.android.common.wechatPay
import com.gw.swipeback.SwipeBackLayout
import com.gw.swipeback.WxSwipeBackLayout
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import me.jessyan.autosize.AutoSize
import me.jessyan.autosize.AutoSizeCompat
import org.greenrobot.eventbus.EventBus
import android.support.v7.app.AppCompatActivity

/**
 * 公共Activity
 */
@SuppressLint("Registered")
@Suppress("DEPRECATION")
open class BaseActivity : AppCompatActivity() {

    /**
     * Holds every subscription added through addDisposable; clear() in onDestroy disposes them so
     * permission callbacks stop once the screen is gone.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Null until wxInit runs, so wxLogin and wxPay throw NullPointerException if called before it.
     */
    private var iwxapi: IWXAPI? = null

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mRxPermissions: RxPermissions
        protected set

    private var mLocationClient: AMapLocationClient? = null

    /**
     * One option object shared by initLocationClient, which sets the base values, and location,
     * which switches it to single-fix mode on every call.
     */
    private val mClientOption: AMapLocationClientOption = AMapLocationClientOption()

    /**
     * 判断是否有虚拟导航栏
     **/
    protected fun isNavigationBarShow(): Boolean = when {
        // From API 17 getRealSize includes the system bars while getSize leaves out the navigation
        // bar, so differing heights mean a bar takes space, e.g. real 1920 against usable 1794
        // gives true.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> {
            val display = windowManager.defaultDisplay
            val point = Point()
            val realPoint = Point()
            display.getSize(point)
            display.getRealSize(realPoint)
            realPoint.y != point.y
        }
        else -> {
            // On older devices an on-screen bar is assumed only when there is neither a hardware
            // menu key nor a hardware back key.
            val isMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey()
            val isBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
            !isMenuKey && !isBackKey
        }
    }

    /**
     * 获取虚拟导航栏高度
     */
    protected fun getNavigationBarHeight(): Int = when {
        !isNavigationBarShow() -> 0
        else -> {
            val resources = resources
            // The framework's navigation_bar_height dimension is looked up by name and returned in
            // pixels; when no bar is shown the result is 0 without any lookup.
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            resources.getDimensionPixelSize(resourceId)
        }
    }

    protected fun location(listener: (AMapLocation) -> Unit) {
        // The permission subscription is kept in mCompositeDisposable so it is disposed with the
        // screen; if either permission is refused nothing runs and listener is never called.
        addDisposable(
            mRxPermissions.request(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
                .subscribe { granted ->
                    when (granted) {
                        true -> {
                            // 获取一次定位结果
                            mClientOption.isOnceLocation = true
                            // Both flags ask the client for a single fix instead of periodic
                            // updates.
                            mClientOption.isOnceLocationLatest = true
                            //设置定位参数
                            mLocationClient!!.setLocationOption(mClientOption)
                            // 启动定位
                            mLocationClient!!.startLocation()

                            mLocationClient!!.setLocationListener {
                                listener.invoke(it)
                            }
                        }
                    }
                }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBarHelper.immersiveStatusBar(this, 0f)
        // Android 5.0及以上设置虚拟导航栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.BLACK
        }
        // 固定竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // 添加Activity到堆栈管理类
        ActivityCollector.addActivity(this)
        // Created here so location can use it at any later point in the screen's life.
        mRxPermissions = RxPermissions(this)
        // 初始化高德 定位
        initLocationClient()
    }

    /**
     * 解决md风格的状态栏
     *
     * @param view {@link Toolbar}
     */
    protected fun setStatusBar(view: View) {
        SystemBarHelper.setHeightAndPadding(this, view)
        // 去除状态栏-文字
        SystemBarHelper.setStatusBarDarkMode(this)
    }

    /**
     * Only fills in the shared option; it is not handed to the client until location runs, which
     * is when these base settings take effect.
     */
    private fun initLocationClient() {
        // 初始化客户端
        mLocationClient = AMapLocationClient(applicationContext)
        // 设置定位参数
        mClientOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        //设置定位间隔,单位毫秒
        mClientOption.interval = 10000.toLong()
        //设置是否需要显示地址信息
        mClientOption.isNeedAddress = true
        //设置定位请求超时时间，单位是毫秒
        mClientOption.httpTimeOut = 60000.toLong()
        //关闭缓存机制
        mClientOption.isLocationCacheEnable = false
    }

    /**
     * 解决md风格的状态栏 --> 深色
     */
    protected fun setStatusBarDarkMode() {
        // 去除状态栏-文字
        SystemBarHelper.setStatusBarDarkMode(this)
    }

    protected fun setStatusBarMode(isDark: Boolean) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val window = window
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // On API 23 and above, false sets the light-status-bar flag so icons draw dark, while
            // true resets all system UI flags to 0; both overwrite any other visibility flags, and
            // older versions change nothing.
            if (!isDark) {
                val decorView = window.decorView
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                window.decorView.systemUiVisibility = 0
            }
        }
    }

    override fun getResources(): Resources {
        // Density is reapplied before each lookup so any resource read through this screen uses
        // the adjusted values.
        AutoSizeCompat.autoConvertDensityOfGlobal(super.getResources()) //如果没有自定义需求用这个方法
        return super.getResources()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions are cleared and the EventBus registration removed here so no callback
        // reaches a destroyed screen; unregisterEvent checks first, so screens that never
        // registered are fine.
        ActivityCollector.removeActivity(this)
        mCompositeDisposable.clear()
        unregisterEvent()
        // Stops a pending fix and lets go of the listener that holds this screen.
        mLocationClient?.onDestroy()
    }

    /**
     * 添加Disposable
     *
     * @param disposable {@link Disposable}
     */
    fun addDisposable(disposable: Disposable) {
        mCompositeDisposable.add(disposable)
    }

    override fun onResume() {
        super.onResume()
        AutoSize.autoConvertDensityOfGlobal(this)
    }

    /**
     * 输出错误log
     *
     * @param msg 内容
     */
    @SuppressWarnings("all")
    protected fun loge(msg: String) {
        // Tags with the runtime subclass name, so each log line shows which screen wrote it.
        Log.e(javaClass.simpleName, msg)
    }

    /**
     * 输出信息log
     *
     * @param msg 内容
     */
    protected fun logi(msg: String) {
        Log.i(javaClass.simpleName, msg)
    }

    /**
     * 倒计时
     */
    protected fun countdown() {
        // Starts CommonService with the TIMING value under the extra "key"; the countdown runs in
        // that service, and each call sends another start command.
        val intent = Intent(this, CommonService::class.java)
        val bundle = Bundle()
        bundle.putSerializable("key", CommonService.Control.TIMING)
        intent.putExtras(bundle)
        startService(intent)
    }

    /**
     * 注册事件
     */
    protected fun registerEvent() {
        // The isRegistered check makes repeated calls harmless, since EventBus throws on a second
        // register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * 注销事件
     */
    protected fun unregisterEvent() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * 发送EventBusMessage
     */
    protected fun postEvent(state: EventMessage.EventState, event: Any) {
        EventBus.getDefault().post(EventMessage(state, event))
    }

    /**
     * 微信初始化
     */
    protected fun wxInit() {
        iwxapi = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APP_ID)
        // The app id is registered so later sendReq calls through this client are tied to it.
        iwxapi!!.registerApp(Constant.WECHAT_APP_ID)
    }

    /**
     * 微信登录授权
     */
    protected fun wxLogin() {
        val req = SendAuth.Req()
        // The authorization result is not returned here; sendReq only hands the request to WeChat.
        req.scope = "snsapi_userinfo"
        iwxapi!!.sendReq(req)
    }

    /**
     * 微信支付
     */
    protected fun wxPay(wxConfig: WxConfig) {
        wechatPay(iwxapi!!, wxConfig)
    }

    /**
     * 支付宝支付
     */
    protected fun alipay(payJson: String) {
        aliPay(this, payJson)
    }

    /**
     * 侧滑返回
     */
    protected fun setSwipeBack(directionMode: Int, isSwipeFromEdge: Boolean) {
        val mSwipeBackLayout = SwipeBackLayout(this)
        mSwipeBackLayout.setDirectionMode(directionMode)
        mSwipeBackLayout.setSwipeFromEdge(isSwipeFromEdge)
        // Mask alpha 180 and factor 0.5 are the same values setWxSwipeBack uses, so both swipe
        // styles behave alike.
        mSwipeBackLayout.setMaskAlpha(180)
        mSwipeBackLayout.setSwipeBackFactor(0.5f)
        mSwipeBackLayout.attachToActivity(this)
    }

    /**
     * 侧滑返回 微信式
     */
    protected fun setWxSwipeBack() {
        val mSwipeBackLayout: SwipeBackLayout
        // Only on API 18 the plain SwipeBackLayout is used; every other version gets
        // WxSwipeBackLayout, both set to swipe from the left edge.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mSwipeBackLayout = SwipeBackLayout(this)
        } else {
            mSwipeBackLayout = WxSwipeBackLayout(this)
        }
        mSwipeBackLayout.setDirectionMode(SwipeBackLayout.FROM_LEFT)
        mSwipeBackLayout.setSwipeFromEdge(true)
        mSwipeBackLayout.setMaskAlpha(180)
        mSwipeBackLayout.setSwipeBackFactor(0.5f)
        mSwipeBackLayout.attachToActivity(this)
    }
}
