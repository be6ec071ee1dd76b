/*
 * Lazily builds the Retrofit clients for the backend, a login variant, a second base URL and the
 * WeChat SNS API. Each by lazy value is built on first access and then reused. All of them use
 * RxJava2 call adapters; four use Gson with dateFormatGson, and apiJsonService uses
 * JsonConverterFactory instead.
 */
package com.valtabex.android.farmersmarket.api

import com.valtabex.android.common.Constant
import com.valtabex.android.common.dateFormatGson
import com.valtabex.android.common.getLoginOkhttpClient
import com.valtabex.android.common.http.json.JsonConverterFactory
import com.valtabex.android.common.okhttpClient
import com.valtabex.android.common.simpleOkhttpClient
import com.valtabex.android.farmersmarket.AppApplication
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiServiceClient {


    /**
     * 登录的服务
     */
    val loginApiService: LoginApiService by lazy {
        // Reads AppApplication.instance, so the first access must come after the application
        // object is constructed.
        Retrofit.Builder().client(getLoginOkhttpClient(AppApplication.instance.applicationContext))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(dateFormatGson))
                .baseUrl(Constant.BASE_URL).build()
                .create(LoginApiService::class.java)
    }


    /**
     * 接口的服务
     */
    val apiService: ApiService by lazy {
        Retrofit.Builder().client(okhttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(dateFormatGson))
                .baseUrl(Constant.BASE_URL).build()
                .create(ApiService::class.java)
    }

    @JvmName("apiServiceOf")
    fun getApiService() = apiService

    /**
     * 使用 BASE_URL_ 地址的服务
     */
    val urlApiService: UrlApiService by lazy {
        Retrofit.Builder().client(okhttpClient).addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(dateFormatGson)).baseUrl(Constant.BASE_URL_).build()
            .create(UrlApiService::class.java)
    }

    /**
     * 接口的服务,json请求
     */
    val apiJsonService: ApiService by lazy {
        // Same ApiService interface and base URL as apiService; only the converter differs.
        Retrofit.Builder().client(okhttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JsonConverterFactory.create())
                .baseUrl(Constant.BASE_URL).build()
                .create(ApiService::class.java)
    }

    /**
     * wxapi的服务
     */
    val wxApi: WxApi by lazy {
        // Uses simpleOkhttpClient and a fixed absolute base URL, which ends in a slash as Retrofit
        // requires.
        Retrofit.Builder().client(simpleOkhttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(dateFormatGson))
                .baseUrl("https://api.weixin.qq.com/sns/").build()
                .create(WxApi::class.java)
    }
}
