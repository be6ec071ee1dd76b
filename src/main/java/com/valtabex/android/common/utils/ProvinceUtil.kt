/*
 * Reads the bundled province file as one UTF-8 string and closes the reader afterwards; a missing
 * asset throws an IOException.
 */
package com.valtabex.android.common.utils

import android.content.Context

object ProvinceUtil {
    /**
     * 读取 assets/province.json (省市区 JSON 数组)
     */
    @JvmStatic
    fun getJson(context: Context): String =
        context.assets.open("province.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
}
