/*
 * Replaces the container's default spinner header with a centered gray text header whose label
 * follows the drag and refresh state.
 */
package com.valtabex.android.common.widget.headerview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.valtabex.android.common.widget.pulltorefresh.PtrFrameLayout

/**
 * 带文字头部的下拉刷新容器
 */
class KYLHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PtrFrameLayout(context, attrs) {

    override fun createHeaderView(): View = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 13f
        setTextColor(Color.parseColor("#999999"))
        // 48 dp in pixels; this also sets the pull threshold, since the threshold uses the
        // header's measured height.
        val height = (48 * resources.displayMetrics.density).toInt()
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.TOP)
        text = "下拉刷新"
    }

    override fun updateHeader(header: View, pulledPast: Boolean, refreshing: Boolean) {
        (header as TextView).text = when {
            // Refreshing is checked first, so while a refresh runs the label stays fixed even
            // though the offset equals the threshold.
            refreshing -> "正在刷新"
            pulledPast -> "释放立即刷新"
            else -> "下拉刷新"
        }
    }
}
