package com.valtabex.android.farmersmarket.api

import com.valtabex.android.common.base.BaseResultEntity
import com.valtabex.android.common.entity.TokenEntity
import com.bramevan.mall.portal.domain.LoginResult
import io.reactivex.Observable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The calls that carry a password (register, updatePassword, login) send their arguments in a
 * form-encoded body; every other endpoint sends them as URL query parameters, even on POST.
 */
interface LoginApiService {

    /**
     * Registration and both login styles return a TokenEntity.
     */
    @FormUrlEncoded
    @POST("sso/register")
    fun register(@Field("username") username:String
                 ,@Field("password") password:String
                 ,@Field("telephone") telephone:String
                 ,@Field("authCode") authCode:String): Observable<BaseResultEntity<TokenEntity>>
    /**
     * Changing a password needs the phone number and an SMS code, not the old password.
     */
    @FormUrlEncoded
    @POST("sso/updatePassword")
    fun updatePassword(@Field("password") password:String
                 ,@Field("telephone") telephone:String
                 ,@Field("authCode") authCode:String): Observable<BaseResultEntity<String>>

    @FormUrlEncoded
    @POST("sso/login")
    fun login(@Field("username") username:String
                 ,@Field("password") password:String): Observable<BaseResultEntity<TokenEntity>>
    @POST("sso/phoneLogin")
    fun phoneLogin(@Query("telephone") telephone:String
                 ,@Query("authCode") authCode:String): Observable<BaseResultEntity<TokenEntity>>

    @POST("sso/checkTelephone")
    fun checkTelephone(@Query("telephone") telephone:String): Observable<BaseResultEntity<Boolean>>
    /**
     * The same telephone value is then passed as authCode's owner to register, updatePassword or
     * phoneLogin. The code itself reaches the user by SMS only, not in this reply.
     */
    @GET("sso/getAuthCode")
    fun getAuthCode(@Query("telephone")  telephone:String): Observable<BaseResultEntity<String>>

    /**
     * 微信登录
     */
    @POST("sso/weChartLogin")
    fun wechatLogin(@Query("code") code:String): Observable<BaseResultEntity<LoginResult>>
}
