// Stands for the SwipeBack library's WxSwipeBackLayout: the previous activity's content follows the drag.
package com.gw.swipeback

import android.content.Context
import android.view.ViewGroup
import com.gw.swipeback.tools.WxSwipeBackActivityManager

class WxSwipeBackLayout(context: Context) : SwipeBackLayout(context) {
    override fun onSwipe(fraction: Float) {
        val previous = activity?.let { WxSwipeBackActivityManager.getInstance().previousOf(it) } ?: return
        val content = (previous.window.decorView as ViewGroup).getChildAt(0) ?: return
        content.translationX = if (fraction <= 0f || fraction >= 1f) 0f else -width * 0.3f * (1f - fraction)
    }
}
