/*
 * Gathers the app's shared top-level helpers and extension functions: progress dialogs, key-value
 * caching, multipart and JSON request bodies, date strings, Glide image loading, Alipay and WeChat
 * payment and sharing, map navigation intents, soft-keyboard control, coordinate conversion, and
 * OkHttp and Gson factories. Many helpers come in pairs: an extension function and a plain
 * function under a @JvmName, so Java callers get a static method, with one delegating to the
 * other. The only stored top-level value is x_pi. The okhttpClient, simpleOkhttpClient and
 * dateFormatGson properties build a new object on every read. The Alipay flow returns no result
 * value; it reports success or failure by posting an EventMessage to the default EventBus, and
 * authorized HTTP requests read Constant.TOKEN each time they are sent.
 */
package com.valtabex.android.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.amap.api.maps.model.LatLng
import com.valtabex.android.common.event.EventMessage
import com.valtabex.android.common.gson.DateDeserializer
import com.valtabex.android.common.http.ReceivedCookiesInterceptor
import com.valtabex.android.common.pay.PayResult
import com.valtabex.android.common.pay.WxConfig
import com.valtabex.android.common.utils.ProvinceUtil
import com.valtabex.android.common.utils.SPUtils
import com.valtabex.android.common.utils.WxUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.maning.mndialoglibrary.MProgressDialog
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.toast
import org.json.JSONArray

fun loge(msg: String) {
    Log.e("TAG", msg)
}

/**
 * Shows or dismisses the library's single progress dialog. Dismissing needs no context, so any
 * caller can close a dialog another screen opened.
 */
fun Context.loading(show: Boolean) {
    if (show) {
        MProgressDialog.showProgress(this);
    } else {
        MProgressDialog.dismissProgress()
    }
}

fun Context.loading(show: Boolean, msg: String) {
    if (show) {
        MProgressDialog.showProgress(this, msg)
    } else {
        MProgressDialog.dismissProgress()
    }
}

@JvmName("loadingOf")
fun loading(context: Context, show: Boolean) = context.loading(show)

@JvmName("loadingOf")
fun loading(context: Context, show: Boolean, msg: String) = context.loading(show, msg)

/**
 * description:本地存储
 *
 * @param key:String
 * @param defaultValue:Any
 * @return : Unit
 */
fun Context.localCache(key: String, defaultValue: Any) {
    SPUtils.put(this, key, defaultValue);
}

/**
 * The cast to T is unchecked because of erasure, so defaultValue must have the same type as the
 * stored value. A mismatch surfaces as a ClassCastException where the result is used, not here.
 */
fun <T> Context.getLocalCache(key: String, defaultValue: T): T {
    return SPUtils.get(this, key, defaultValue) as T
}

@JvmName("localCacheOf")
fun localCache(context: Context, key: String, defaultValue: Any) = context.localCache(key, defaultValue)

@JvmName("getLocalCacheOf")
fun <T> getLocalCache(context: Context, key: String, defaultValue: T): T = context.getLocalCache(key, defaultValue)


/**
 * Every part uses the form field name "file" and the file's own name as its filename, so the
 * server receives several parts under one field.
 */
fun fileToMultipartBodyPart(file: File): MultipartBody.Part {
    val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
    return MultipartBody.Part.createFormData("file", file.name, requestBody)
}

/**
 * Each element must be a non-null String path; any other element fails at the cast. An empty list
 * gives an empty list.
 */
fun filesToMultipartBodyParts(list: List<Any?>): List<MultipartBody.Part> {
    var files = list.map {
        File(it as String)
    }

    var parts = ArrayList<MultipartBody.Part>()
    files.forEach {
        var part = fileToMultipartBodyPart(it)
        parts.add(part)
    }
    return parts;
}

@JvmName("filesToMultipartBodyPartsOf")
fun List<Any?>.filesToMultipartBodyParts() = filesToMultipartBodyParts(this).toMutableList()

/**
 * A new Gson is created for each call, so no custom type adapters apply; dates use Gson's default
 * format, not DateDeserializer.
 */
fun toRequestBody(any: Any): RequestBody {
    val json = toJson(any);
    return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
}

@JvmName("toRequestBodyOf")
fun Any.toRequestBody() = toRequestBody(this)

fun toJson(any: Any): String {
    return Gson().toJson(any)
}
/**
 *描述-获取当天日期
 *
 */
@SuppressLint("SimpleDateFormat")
fun getDate(): String {
    // Each date helper builds its own SimpleDateFormat, so no formatter instance is shared between
    // threads. Each one uses the device's default time zone and locale.
    val date = Date(System.currentTimeMillis())
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    return simpleDateFormat.format(date)
}

/**
 *描述-根据日期获取yyyy-MM
 *
 */
@SuppressLint("SimpleDateFormat")
fun getDate(date: Date):String {
    val simpleDateFormat = SimpleDateFormat("yyyy-MM")
    return simpleDateFormat.format(date)
}

/**
 *描述-根据日期获取yyyy-MM-dd HH:mm:ss
 *
 */
@SuppressLint("SimpleDateFormat")
fun getDateOfSecond(date: Date): String {
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return simpleDateFormat.format(date)
}

@JvmName("getDateOfSecondOf")
fun Date.getDateOfSecond() = getDateOfSecond(this)

/**
 *描述-根据日期获取yyyy-MM-dd
 *
 */
@SuppressLint("SimpleDateFormat")
fun getDateOfDay(date: Date): String {
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    return simpleDateFormat.format(date)
}

/**
 *描述-根据日期获取年
 *
 */
@SuppressLint("SimpleDateFormat")
fun getDateOfYear(date: Date): String {
    val simpleDateFormat = SimpleDateFormat("yyyy")
    return simpleDateFormat.format(date)
}

/**
 *描述-根据日期获取年月
 *
 */
@SuppressLint("SimpleDateFormat")
fun getDateToMonth(date: Date): String {
    val simpleDateFormat = SimpleDateFormat("yyyy-MM")
    return simpleDateFormat.format(date)
}

/**
 *描述-获取当前时间
 *
 */
@SuppressLint("SimpleDateFormat")
fun getTime(): String {
    val date = Date(System.currentTimeMillis())
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return simpleDateFormat.format(date)
}

/**
 * The error drawable is shown when the load fails, including a null url. The second overload also
 * shows defaultImage while the load is in progress.
 */
fun loadImage(url: Any?, view: ImageView) {
    val options = RequestOptions()
            .centerCrop()
            .error(R.mipmap.icon_placeholder);
    Glide.with(view.context).load(url).apply(options).into(view)
}

@JvmName("loadImageOf")
fun Any?.loadImage(view: ImageView) = loadImage(this, view)

fun loadImage(url: Any?, defaultImage: Int, view: ImageView) {
    val options = RequestOptions()
            .centerCrop()
            .placeholder(defaultImage)
            .error(R.mipmap.icon_placeholder);
    Glide.with(view.context).load(url).apply(options).into(view)
}

/**
 *描述-支付宝支付
 *
 */
fun Activity.aliPay(orderInfo: String): Disposable {

    // payV2 blocks until the user finishes in the payment UI, so the work runs on the io
    // scheduler. The result is then delivered on the main thread, where it is posted as an event.
    return Observable.create(ObservableOnSubscribe<Boolean> { emitter ->
        val alipay = PayTask(this)
        val result = alipay.payV2(orderInfo, true)

        val payResult = PayResult(result)
        val resultInfo = payResult.result
        val resultStatus = payResult.resultStatus
        loge("支付宝支付: $resultInfo, $resultStatus")
        // Only the status string "9000" counts as success; every other status, and any exception
        // thrown in the block, ends in ALI_PAY_ERROR with false as the payload.
        if (TextUtils.equals(resultStatus, "9000")) { // 支付成功
            emitter.onNext(true)
        } else {
            emitter.onNext(false)
        }
    })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ postEvent(if (it) EventMessage.EventState.ALI_PAY_SUCCESS else EventMessage.EventState.ALI_PAY_ERROR, it) },
                    { postEvent(EventMessage.EventState.ALI_PAY_ERROR, false) })
}

@JvmName("aliPayOf")
fun aliPay(activity: Activity, orderInfo: String) = activity.aliPay(orderInfo)

/**
 * ACTION_DIAL only opens the dialer with the number filled in and places no call.
 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it. startActivity throws
 * ActivityNotFoundException if no dialer app exists.
 */
fun Context.callPhone(phone: String) {
    val intent = Intent(Intent.ACTION_DIAL)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val data = Uri.parse("tel:$phone")
    intent.data = data
    startActivity(intent)
}

@JvmName("callPhoneOf")
fun callPhone(context: Context, phone: String) = context.callPhone(phone)

/**
 *描述：四舍五入 保留两位小数
 *
 */
fun doubleScale2(value: Double): Double {
    // Going through value.toString() rounds the decimal digits as printed rather than the binary
    // double. For example, 2.675 becomes "2.675" and rounds HALF_UP to 2.68.
    return (BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP)).toDouble()
}

@JvmName("doubleScale2Of")
fun Double.doubleScale2() = doubleScale2(this)

/**
 * 手机号验证
 *
 * @param  mobiles
 * @return 验证通过返回true
 */
fun isMobileNO(mobiles: String): Boolean {
    if (TextUtils.isEmpty(mobiles)) return false

    // matches() requires the whole string to fit: exactly 11 digits, starting with 1, then one of
    // 3, 5, 6, 7, 8 or 9. "13800000000" passes, while "12800000000" and "+8613800000000" fail.
    val regex = Regex("[1][356789]\\d{9}")
    return mobiles.matches(regex)
}

@JvmName("isMobileNOOf")
fun String.isMobileNO() = isMobileNO(this)

/**
 * 是否注册事件
 */
fun isEventRegistered(any: Any) = EventBus.getDefault().isRegistered(any)

@JvmName("isEventRegisteredOf")
fun Any.isEventRegistered() = isEventRegistered(this)

@Throws(IOException::class)
fun getDownloadDirPath(): String {
    // Returns the absolute path of a "qbs" entry directly under the external storage root.
    val sdcardDirPath = Environment.getExternalStorageDirectory()
    val downloadDir = File(sdcardDirPath, "qbs")
    if (!downloadDir.mkdirs()) {
        downloadDir.createNewFile()
    }
    return downloadDir.absolutePath
}
/**
 * 将字节数转换为 GB/MB/KB/B 表示的字符串
 */
fun byteToMB(size: Long): String {
    // The thresholds are binary (1 KB = 1024 B). GB is 1,073,741,824, which still fits in an Int.
    // For 1536 the result is "1.5 KB"; for 150 × 1024 × 1024 it is "150 MB", because values above
    // 100 drop the decimal. The decimal separator follows the default locale.
    val KB = 1024
    val MB = KB * 1024
    val GB = 1024 * MB

    if (size >= GB) {
        return String.format("%.1f GB", size.toFloat() / GB)
    } else if (size >= MB) {
        val f = size.toFloat() / MB
        return String.format( if (f > 100) "%.0f MB" else "%.1f MB", f)
    } else if (size >= KB) {
        val f = size.toFloat() / KB
        return String.format( if (f > 100.0f) "%.0f KB" else "%.1f KB", f)
    } else {
        return String.format("%d B", size)
    }
}

/**
 * 关闭软键盘
 */

fun Activity.closeSoftKeyInput() {
    // The window token comes from the focused view, so with nothing focused there is no window to
    // hide the keyboard from and the call is skipped.
    if (currentFocus != null) {
        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(currentFocus!!.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
    }
}

@JvmName("closeSoftKeyInputOf")
fun closeSoftKeyInput(activity: Activity) = activity.closeSoftKeyInput()

/**
 * 显示/隐藏软键盘。
 */
fun Activity.toggleSoftInput() {
    // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
    // calling it twice returns to the starting state.
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * 显示/隐藏软键盘。
 */
fun Fragment.toggleSoftInput() {
    // activity!! throws if the fragment is not attached, so call this only between onAttach and
    // onDetach.
    val manager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * 关闭软键盘
 */
fun Fragment.closeSoftKeyInput() {
    if (activity!!.currentFocus != null) {
        val manager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
    }
}

/**
 * 去掉小数点后多余的0和末尾的小数点
 */
fun subZeroAndDot(s: String): String {
    var result = s;
    // Only strings with a dot after index 0 are trimmed, so trailing zeros of whole numbers
    // survive: "100" stays "100". "12.500" becomes "12.5", "12.000" becomes "12." and then "12",
    // and ".50" is left unchanged.
    if (result.indexOf(".") > 0) {
        result = result.replace(Regex("0+?$"), "")
        result = result.replace(Regex("[.]$"), "")
    }
    return result;
}

fun <T> getEmptyList(): MutableList<T> {
    return ArrayList<T>()
}

/**
 * Shared scale factor inside the sine and cosine correction terms of toBD09 and fromBD09.
 */
val x_pi = Math.PI * 3000.0 / 180.0;

/**
 * 把火星坐标转成百度地图坐标
 *
 * @param gg 火星坐标
 */
fun toBD09(gg: LatLng): LatLng {
    // Treats longitude and latitude as x and y and converts them to a radius and angle. It nudges
    // the radius by a small sine term and the angle by a small cosine term, converts back, then
    // adds fixed offsets to each axis.
    val x = gg.longitude
    val y = gg.latitude
    val z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi)
    val theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi)
    val bd_lon = z * Math.cos(theta) + 0.0065
    val bd_lat = z * Math.sin(theta) + 0.006

    return LatLng(bd_lat, bd_lon)

}


/**
 * 把百度地图坐标转成火星坐标
 *
 * @param bd 百度地图坐标
 */
fun fromBD09(bd: LatLng): LatLng {
    // Removes the offsets first, then subtracts corrections computed from the shifted point.
    // Because toBD09 computed them from the unshifted point, a round trip lands near the start
    // point but not exactly on it.
    val x = bd.longitude - 0.0065
    val y = bd.latitude - 0.006
    val z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi)
    val theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi)
    val gg_lat = z * Math.sin(theta)
    val gg_lon = z * Math.cos(theta)

    return LatLng(gg_lat, gg_lon)
}

fun Activity.startBaiduMapNavi(endPoint_: LatLng, endName: String) {
    try {
        // The point goes through toBD09 before the URI is built, while startGaoDeNavi passes its
        // point unchanged. Intent.getIntent throws URISyntaxException for a malformed URI, and
        // startActivity throws ActivityNotFoundException when no app handles it; each is shown to
        // the user as a toast.
        var endPoint = toBD09(endPoint_);
        var endPointLatlng = endPoint.latitude.toString() + "," + endPoint.longitude;
        var intent = Intent.getIntent("intent://map/direction?" +
                "destination=latlng:" + endPointLatlng + "|name:" + endName +        //终点
                "&mode=driving&" +          //导航路线方式
                "src=某某公司#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end")
        startActivity(intent);
    } catch (e: URISyntaxException) {
        e.printStackTrace();
        toast("地址解析错误")
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace();
        toast("您尚未安装百度地图app或app版本过低")
    }
}

fun Activity.startGaoDeNavi(endPoint: LatLng, endName: String) {
    val packageName = "com.autonavi.minimap"
    val context = this

    // The install check comes before starting the activity; setPackage then restricts the VIEW
    // intent to that one app instead of letting the system choose.
    if (!context.isInstalled(packageName)) {
        Toast.makeText(context, "请先下载安装高德地图客户端", Toast.LENGTH_SHORT).show()
    } else {
        val sb = java.lang.StringBuffer("androidamap://route?sourceApplication=").append("amap")
        sb.append("&dlat=")
                .append(endPoint.latitude)
                .append("&dlon=")
                .append(endPoint.longitude)
        sb.append("&dname=").append(endName)
        sb.append("&dev=").append(0).append("&t=").append(0);
        val intent = Intent("android.intent.action.VIEW", Uri.parse(sb.toString()))
        intent.setPackage(packageName);
        this.startActivity(intent);
    }

}

fun Context.isInstalled(packageName: String): Boolean {
    val packageManager: PackageManager = this.packageManager
    // A linear scan over every installed package, comparing exact package names.
    val pinfo: List<PackageInfo>? = packageManager.getInstalledPackages(0)
    if (pinfo != null) {
        for (i in pinfo.indices) {
            if (pinfo[i].packageName == packageName)
                return true
        }
    }

    return false
}

fun Context.shareWxMessage(iwxapi: IWXAPI, title: String, imgUrl: String, shareType: Int) {
    //初始化一个 WXWebpageObject 对象，填写 URL
    val webpage = WXWebpageObject()
    webpage.webpageUrl = "http://www.baidu.com";
    val options = RequestOptions().fitCenter();
    // The thumbnail is loaded asynchronously. The share request is sent only from onResourceReady,
    // so if the image fails to load, nothing is sent and the caller is not told.
    Glide.with(this)
            .asBitmap()
            .load(imgUrl)
            .apply(options)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The bitmap is scaled to a fixed 120×150 size, with filtering, before it is
                    // compressed into thumbData.
                    val map = Bitmap.createScaledBitmap(resource, 120, 150, true);
                    //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
                    val msg = WXMediaMessage(webpage)
                    msg.title = title
                    msg.description = ""

                    msg.thumbData = WxUtil.bmpToByteArray(map, true)

                    //构造一个 Req
                    val req = SendMessageToWX.Req()
                    req.transaction = buildTransaction("webpage")
                    req.message = msg
                    req.scene = shareType      //分享场景
                    //调用 api 接口发送数据到微信
                    iwxapi.sendReq(req)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                }
            })
}

/**
 * Appends the current time in milliseconds to the type, so requests built in different
 * milliseconds get distinct transaction ids.
 */
private fun buildTransaction(type: String): String {
    return type + System.currentTimeMillis()
}
/**
 * Copies the list into a new ArrayList, for callers that need that concrete type; later changes to
 * either list do not affect the other.
 */
fun <T> toArrayList(list: List<T>): ArrayList<T> {
    val listItem = ArrayList<T>().apply {
        addAll(list)
    }
    return listItem
}

@JvmName("toArrayListOf")
fun <T> List<T>.toArrayList() = toArrayList(this)

/**
 *描述 获取省市区数据
 *
 */
fun Context.getProvinceEntity(): Observable<MutableList<ProvinceEntity>> {
    // The Observable is cold and sets no scheduler, so the JSON is read and parsed again on each
    // subscription, on the subscribing thread. Any failure while reading or parsing reaches the
    // subscriber through onError.
    return Observable.create<MutableList<ProvinceEntity>> {
        val options1Items = ArrayList<ProvinceEntity>()
        try {
            val jsonData = ProvinceUtil.getJson(this)
            val array = JSONArray(jsonData)
            for (i in 0 until array.length()) {
                // Each array element is turned back into a JSON string and parsed on its own into
                // a ProvinceEntity, in array order.
                val jsonObject = array.optJSONObject(i).toString()
                val provinceEntity = Gson().fromJson(jsonObject, ProvinceEntity::class.java)
                options1Items.add(provinceEntity)
            }
            it.onNext(options1Items)
            it.onComplete()
        } catch (e: Throwable) {
            it.onError(e)
        }
    }
}

fun wechatPay(iwxapi: IWXAPI,data: WxConfig) {
    // Copies the WxConfig fields one-to-one into the request; note that packageStr maps to
    // packageValue.
    val req = PayReq()
    req.appId = data.appId
    req.partnerId = data.partnerId
    req.prepayId = data.prepayId
    req.nonceStr = data.nonceStr
    req.timeStamp = data.timeStamp
    req.packageValue = data.packageStr
    req.sign = data.sign
    iwxapi.sendReq(req)
}

/**
 * Wraps the state and payload in one EventMessage on the default bus; each subscriber's thread
 * mode decides which thread receives it.
 */
fun postEvent(state: EventMessage.EventState, any:Any){
   EventBus.getDefault().post(EventMessage(state,any))
}
fun getHttpLoggingInterceptor():HttpLoggingInterceptor{
    val interceptor = HttpLoggingInterceptor()
    // Request lines and reply status only: no headers or bodies (passwords, tokens, cookies)
    interceptor.level = HttpLoggingInterceptor.Level.BASIC
    return interceptor
}

/**
 * 获取登录okhttp client
 */
fun getLoginOkhttpClient(context: Context): OkHttpClient {
    // Application interceptors run in the order added, so logging sees the request before the
    // cookie interceptor. No write timeout is set here, unlike getOkhttpClient.
    val loginOkhttpClient = OkHttpClient.Builder()
            .addInterceptor(getHttpLoggingInterceptor())
            .addInterceptor(ReceivedCookiesInterceptor(context))
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build()
    return loginOkhttpClient
}

fun getOkhttpClient(): OkHttpClient{
    return OkHttpClient().newBuilder()
            .addInterceptor(getHttpLoggingInterceptor())
            .addInterceptor { chain -> chain.proceed(if (Constant.TOKEN.isBlank()) chain.request()
                    else chain.request().newBuilder().header("Authorization", "Bearer " + Constant.TOKEN).build()) }
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build()
}

/**
 * Each read builds a separate client; callers that want reuse must keep the returned instance.
 */
val okhttpClient: OkHttpClient
    @JvmName("okhttpClientOf") get() = getOkhttpClient()

fun getSimpleOkhttpClient(): OkHttpClient{
    return OkHttpClient.Builder()
            .addInterceptor(getHttpLoggingInterceptor())
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build()
}

val simpleOkhttpClient: OkHttpClient
    @JvmName("simpleOkhttpClientOf") get() = getSimpleOkhttpClient()

fun Context.dip2px( dpValue: Float): Int {
        val scale = this.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds half up for positive values. For example, density
        // 1.5 and 3 dp gives 4.5 + 0.5 = 5.0, or 5 px.
        return (dpValue * scale + 0.5f).toInt()
    }

/**
 * gson转换器
 */
fun getDateFormatGson():Gson{
    // Only Date fields go through DateDeserializer; every other type uses Gson's defaults. Each
    // call, and each read of dateFormatGson, creates a new Gson.
    return GsonBuilder().registerTypeAdapter(Date::class.java,DateDeserializer()).create()
}

val dateFormatGson: Gson
    @JvmName("dateFormatGsonOf") get() = getDateFormatGson()
