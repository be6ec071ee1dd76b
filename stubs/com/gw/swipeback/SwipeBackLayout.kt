// Stands for the SwipeBack library's SwipeBackLayout: dragging the activity's content from the left finishes it.
package com.gw.swipeback

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.widget.ViewDragHelper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

open class SwipeBackLayout(context: Context) : FrameLayout(context) {
    private var directionMode = FROM_LEFT
    private var swipeFromEdge = false
    private var maskAlpha = 125
    private var swipeBackFactor = 0.5f
    protected var activity: Activity? = null
    private var content: View? = null
    private var offset = 0

    private val helper: ViewDragHelper = ViewDragHelper.create(this, 1f, DragCallback())

    private inner class DragCallback : ViewDragHelper.Callback() {
        // Only FROM_LEFT captures a drag here, so any other mode passed to setDirectionMode leaves
        // the content fixed, unlike the library, which also swipes from the right, top and bottom.
        override fun tryCaptureView(child: View, pointerId: Int) = directionMode == FROM_LEFT && child === content &&
                (!swipeFromEdge || helper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId))

        override fun getViewHorizontalDragRange(child: View) = width

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) = left.coerceIn(0, width)

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            offset = left
            onSwipe(if (width > 0) left.toFloat() / width else 0f)
            invalidate()
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val back = offset > width * swipeBackFactor || xvel > helper.minVelocity * 8
            helper.settleCapturedViewAt(if (back) width else 0, 0)
            invalidate()
        }

        override fun onViewDragStateChanged(state: Int) {
            if (state == ViewDragHelper.STATE_IDLE && width > 0 && offset >= width) {
                activity?.finish()
                activity?.overridePendingTransition(0, 0)
            }
        }
    }

    init {
        helper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT)
    }

    fun setDirectionMode(mode: Int) {
        directionMode = mode
    }

    fun setSwipeFromEdge(fromEdge: Boolean) {
        swipeFromEdge = fromEdge
    }

    fun setMaskAlpha(alpha: Int) {
        maskAlpha = alpha.coerceIn(0, 255)
    }

    fun setSwipeBackFactor(factor: Float) {
        swipeBackFactor = factor.coerceIn(0f, 1f)
    }

    /** Moves the window's content into this layout, which then takes its place in the decor view. */
    fun attachToActivity(activity: Activity) {
        this.activity = activity
        val decor = activity.window.decorView as ViewGroup
        val child = decor.getChildAt(0)
        if (child.background == null) child.background = decor.background
        activity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        decor.removeView(child)
        addView(child)
        content = child
        decor.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** Called with the dragged fraction of the width (0 = in place, 1 = gone). */
    protected open fun onSwipe(fraction: Float) {}

    override fun onInterceptTouchEvent(ev: MotionEvent) = helper.shouldInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        helper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        if (helper.continueSettling(true)) postInvalidateOnAnimation()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        content?.offsetLeftAndRight(offset)
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (offset > 0 && width > 0) {
            canvas.save()
            canvas.clipRect(0, 0, offset, height)
            canvas.drawColor(Color.argb((maskAlpha * (1f - offset.toFloat() / width)).toInt(), 0, 0, 0))
            canvas.restore()
        }
        super.dispatchDraw(canvas)
    }

    companion object {
        const val FROM_LEFT = 1
    }
}
