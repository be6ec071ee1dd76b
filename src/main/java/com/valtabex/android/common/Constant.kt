/*
 * Holds app-wide preference keys and request codes, plus mutable global state that other classes
 * read and write, such as the login flag, token, countdown flag and last location fix.
 */
package com.valtabex.android.common

import com.amap.api.location.AMapLocation

object Constant {
    /** Server root; tests and the start command point it at the stand-in backend (property mall.url). */
    @JvmField
    var BASE_URL_: String = System.getProperty("mall.url", "http://127.0.0.1:8080/")

    /**
     * Computed on every read, so changing BASE_URL_ at run time also changes BASE_URL; a root
     * ending in a slash simply gets portal/ appended.
     */
    @JvmStatic
    val BASE_URL: String
        get() = BASE_URL_ + "portal/"

    const val WECHAT_APP_ID = "wx0000000000000000"

    const val TOKEN_KEY = "token"
    const val USER_PHONE_KEY = "user_phone"
    const val USER_PASSWORD_KEY = "user_password"
    const val IS_AUTO_LOGIN = "is_auto_login"
    const val ID = "id"
    const val IMAGE_REQUEST_CODE = 100
    const val JG_SEQUENCE = 1

    @JvmField
    var IS_LOGIN = false
    @JvmField
    var TOKEN = ""
    @JvmField
    var IS_COUNTDOWN = false
    /**
     * Holds the last successful location fix; LocationActivity replaces it only when the error
     * code is 0, so a failed attempt keeps the earlier fix.
     */
    @JvmField
    var LOCATION: AMapLocation? = null
    @JvmField
    var MIN_PAY_MONEY = 0.0
    @JvmField
    var PHONE = ""
    @JvmField
    var SERVICE_PHONE = ""
}
