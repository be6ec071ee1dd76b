/*
 * OkHttp interceptor that, after every response passing through it, saves that response's
 * Set-Cookie headers in place of the cookies stored before.
 */
package com.valtabex.android.common.http

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 保存登录接口返回的 Set-Cookie 到 SharedPreferences ("cookie" -> "cookies")
 */
class ReceivedCookiesInterceptor(context: Context) : Interceptor {
    private val preferences = context.applicationContext.getSharedPreferences("cookie", Context.MODE_PRIVATE)

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val cookies = response.headers("Set-Cookie")
        if (cookies.isNotEmpty()) {
            // The stored set is replaced, not merged, so the last response that sets any cookie
            // wins, while responses with no Set-Cookie leave the stored set unchanged. apply
            // writes to disk asynchronously.
            preferences.edit().putStringSet("cookies", HashSet(cookies)).apply()
        }
        return response
    }
}
