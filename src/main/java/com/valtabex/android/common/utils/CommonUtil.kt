/*
 * Reads this app's version name from its own package info, returning an empty string when none is
 * set.
 */
package com.valtabex.android.common.utils

import android.content.Context

object CommonUtil {
    @JvmStatic
    fun getAppVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
