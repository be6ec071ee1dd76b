/*
 * Makes the status bar a black tint laid over content that extends beneath it; views then pad
 * themselves by the status bar height, and setStatusBarDarkMode switches the bar to dark icons.
 */
package com.valtabex.android.common.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * 沉浸式状态栏
 */
object SystemBarHelper {

    /** 状态栏透明 (alpha 为状态栏黑色遮罩的透明度 0..1), 内容延伸到状态栏下 */
    @JvmStatic
    fun immersiveStatusBar(activity: Activity, alpha: Float) {
        // Windows below Lollipop have no statusBarColor, so nothing is changed there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // Alpha is clamped to 0..1 and then scaled, so 0.2 gives 51 of 255, a light black tint,
        // and 0 is fully transparent.
        window.statusBarColor = Color.argb((alpha.coerceIn(0f, 1f) * 255).toInt(), 0, 0, 0)
        // The new flags are ORed into the existing ones, so flags set earlier, such as the light
        // status bar flag, are kept.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /** 给 view 增加状态栏高度的顶部内边距 (固定高度时同时加高) */
    @JvmStatic
    fun setHeightAndPadding(context: Context?, view: View) {
        if (context == null) return
        val statusBarHeight = getStatusBarHeight(context)
        val lp = view.layoutParams
        // Only fixed heights grow; wrap_content and match_parent are negative constants and are
        // left alone, because the added padding already enlarges a wrap_content view.
        if (lp != null && lp.height > 0) {
            lp.height += statusBarHeight
            view.layoutParams = lp
        }
        // Adds to the current top padding, so each view must be passed only once, or the status
        // bar height is added again.
        view.setPadding(view.paddingLeft, view.paddingTop + statusBarHeight, view.paddingRight, view.paddingBottom)
    }

    /** 状态栏深色文字图标 */
    @JvmStatic
    fun setStatusBarDarkMode(activity: Activity) {
        // Dark status bar icons need API 23; older systems keep their light icons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    private fun getStatusBarHeight(context: Context): Int {
        // Looks up the platform's own dimension by name and falls back to 0 when it does not
        // exist.
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
