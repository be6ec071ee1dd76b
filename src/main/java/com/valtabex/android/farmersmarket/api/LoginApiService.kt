package com.valtabex.android.farmersmarket.api

import com.valtabex.android.common.base.BaseResultEntity
import com.valtabex.android.common.entity.TokenEntity
import com.bramevan.mall.portal.domain.LoginResult
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every endpoint sends its arguments as URL query parameters, even on POST, so none of them goes
 * in a request body.
 */
interface LoginApiService {

    /**
     * Registration and both login styles return a TokenEntity.
     */
    @POST("sso/register")
    fun register(@Query("username") username:String
                 ,@Query("password") password:String
                 ,@Query("telephone") telephone:String
                 ,@Query("authCode") authCode:String): Observable<BaseResultEntity<TokenEntity>>
    /**
     * Changing a password needs the phone number and an SMS code, not the old password.
     */
    @POST("sso/updatePassword")
    fun updatePassword(@Query("password") password:String
                 ,@Query("telephone") telephone:String
                 ,@Query("authCode") authCode:String): Observable<BaseResultEntity<String>>

    @POST("sso/login")
    fun login(@Query("username") username:String
                 ,@Query("password") password:String): Observable<BaseResultEntity<TokenEntity>>
    @POST("sso/phoneLogin")
    fun phoneLogin(@Query("telephone") telephone:String
                 ,@Query("authCode") authCode:String): Observable<BaseResultEntity<TokenEntity>>

    @POST("sso/checkTelephone")
    fun checkTelephone(@Query("telephone") telephone:String): Observable<BaseResultEntity<Boolean>>
    /**
     * The same telephone value is then passed as authCode's owner to register, updatePassword or
     * phoneLogin.
     */
    @GET("sso/getAuthCode")
    fun getAuthCode(@Query("telephone")  telephone:String): Observable<BaseResultEntity<String>>

    /**
     * 微信登录
     */
    @POST("sso/weChartLogin")
    fun wechatLogin(@Query("code") code:String): Observable<BaseResultEntity<LoginResult>>
}
