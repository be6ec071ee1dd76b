/*
 * The listener runs on every global layout of the content view for as long as that view's tree
 * observer lives.
 */
package com.valtabex.android.common.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View

/**
 * 透明状态栏下 adjustResize 不生效: 按可见区域给内容加底部内边距, 避开虚拟导航栏和软键盘
 */
object AndroidBottomSoftBar {

    @JvmStatic
    fun assistActivity(content: View?, activity: Activity?) {
        if (content == null) return
        // Captured once, so the added amount is always measured from the layout's own bottom
        // padding and never builds up.
        val basePadding = content.paddingBottom
        var lastCovered = -1
        content.viewTreeObserver.addOnGlobalLayoutListener {
            val root = activity?.window?.decorView ?: content.rootView
            val visible = Rect()
            root.getWindowVisibleDisplayFrame(visible)
            // The pixels of the root that lie below the visible frame; a root height of 2000 with
            // a visible bottom of 1200 gives 800, and negative results are clamped to 0.
            val covered = (root.height - visible.bottom).coerceAtLeast(0)
            // Values that have not changed are skipped, because setPadding triggers another
            // layout, which would call this listener again.
            if (covered != lastCovered) {
                lastCovered = covered
                content.setPadding(content.paddingLeft, content.paddingTop, content.paddingRight, basePadding + covered)
            }
        }
    }
}
