/*
 * Wraps a single shared preferences file: put picks the typed setter from the value's runtime
 * type, and get picks the typed getter from the default's type, so both must agree for any given
 * key.
 */
package com.valtabex.android.common.utils

import android.content.Context

/**
 * SharedPreferences 存取, 类型由值 / 默认值决定
 */
object SPUtils {
    private const val FILE_NAME = "share_data"

    @JvmStatic
    fun put(context: Context, key: String, value: Any) {
        val editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
        // A value of any other type, such as a Double, is stored as its toString text and comes
        // back as a String.
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    @JvmStatic
    fun get(context: Context, key: String, default: Any?): Any? {
        val sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        // A default whose type does not match the stored value, such as an Int default for a key
        // holding a String, makes the typed getter throw ClassCastException. A null or other
        // default returns whatever is stored, of any type.
        return when (default) {
            is String -> sp.getString(key, default)
            is Int -> sp.getInt(key, default)
            is Boolean -> sp.getBoolean(key, default)
            is Float -> sp.getFloat(key, default)
            is Long -> sp.getLong(key, default)
            else -> sp.all[key] ?: default
        }
    }
}
