/*
 * Turns a downward drag on content that cannot scroll up into an offset that moves both the
 * content and the header. The offset is half the finger distance and is capped, and releasing past
 * the threshold starts a refresh. The header is created once and kept as child 0, while the
 * content is the topmost other child. While a refresh runs, the header is held at the threshold
 * and touch handling is off until refreshComplete.
 */
package com.valtabex.android.common.widget.pulltorefresh

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * 下拉刷新容器, 包裹一个可滚动的子 View: 在顶部下拉超过头部高度后松开, 调用 [PtrHandler.onRefreshBegin];
 * 刷新结束调用 [refreshComplete]
 */
open class PtrFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    var ptrHandler: PtrHandler? = null
        /**
         * The setter is given a different JVM name so it does not clash with setPtrHandler below,
         * which Java callers use.
         */
        @JvmName("assignPtrHandler") set

    private var header: View? = null
    private var refreshing = false
    private var dragging = false
    private var offset = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setPtrHandler(handler: PtrHandler?) {
        ptrHandler = handler
    }

    /** 头部 View, 子类可替换 */
    protected open fun createHeaderView(): View = ProgressBar(context).apply {
        val padding = dp(8)
        setPadding(padding, padding, padding, padding)
        layoutParams = LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
    }

    /** 头部状态: 下拉中 / 可松开刷新 / 正在刷新 */
    protected open fun updateHeader(header: View, pulledPast: Boolean, refreshing: Boolean) {}

    override fun onFinishInflate() {
        super.onFinishInflate()
        ensureHeader()
    }

    /**
     * Checked here as well because a layout built in code never gets onFinishInflate; ensureHeader
     * adds the header only once.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ensureHeader()
    }

    private fun ensureHeader() {
        if (header != null) return
        val view = createHeaderView()
        header = view
        // Index 0 puts the header behind the content in drawing order.
        addView(view, 0)
        applyOffset()
    }

    /**
     * Scans from the last child down and skips the header, so with one content child added this
     * returns that child.
     */
    private val content: View?
        get() = (childCount - 1 downTo 0).map { getChildAt(it) }.firstOrNull { it !== header }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Reapplied after layout because the header's height is only known then, and the header's
        // translation depends on it.
        applyOffset()
    }

    /**
     * Before the header is measured its height is 0, so 50 dp is used instead.
     */
    private fun threshold(): Float = (header?.height?.takeIf { it > 0 } ?: dp(50)).toFloat()

    private fun setOffset(value: Float) {
        offset = value
        applyOffset()
    }

    private fun applyOffset() {
        val header = header ?: return
        content?.translationY = offset
        // Keeps the header's bottom edge on the content's top edge, so an offset of 30 with a 48
        // px header places the header at -18.
        header.translationY = offset - header.height
        header.visibility = if (offset > 0) View.VISIBLE else View.INVISIBLE
        updateHeader(header, offset >= threshold(), refreshing)
    }

    /**
     * Recursive: if any visible descendant can still scroll up, the pull belongs to that
     * descendant and not to the refresh.
     */
    private fun canScrollUp(view: View?): Boolean = view != null && view.visibility == View.VISIBLE &&
            (view.canScrollVertically(-1) || view is ViewGroup && (0 until view.childCount).any { canScrollUp(view.getChildAt(it)) })

    private fun startDragIfPulled(ev: MotionEvent) {
        // A pull must move past the touch slop from the down point; downY is then reset so the
        // offset starts at 0 instead of jumping by the slop.
        if (!dragging && ev.y - downY > touchSlop && !canScrollUp(content)) {
            dragging = true
            downY = ev.y
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Nothing is intercepted while a refresh runs, so the child keeps scrolling normally.
        if (!isEnabled || refreshing) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> startDragIfPulled(ev)
        }
        // Returning true takes the gesture away from the child once dragging has started.
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || refreshing) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> {
                startDragIfPulled(ev)
                // Half the finger distance, capped at 2.5 thresholds; with a 48 px threshold, a
                // 300 px pull gives 150, which is capped to 120.
                if (dragging) setOffset(((ev.y - downY) / 2).coerceIn(0f, threshold() * 2.5f))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                // Below the threshold the header jumps back with no callback and no animation.
                if (offset >= threshold()) startRefresh() else setOffset(0f)
            }
        }
        // Always consumes the event, so the rest of a gesture whose down no child handled still
        // reaches this view.
        return true
    }

    private fun startRefresh() {
        // refreshing is set before the offset so that updateHeader sees the refreshing state.
        refreshing = true
        setOffset(threshold())
        // The handler must call refreshComplete at some point, or touch handling stays off.
        ptrHandler?.onRefreshBegin(this)
    }

    /** 立即刷新 (在 UI 线程上) */
    fun autoRefresh() {
        // Posted to the UI thread queue; ensureHeader covers a call made before the header exists.
        post {
            ensureHeader()
            startRefresh()
        }
    }

    /** 刷新结束, 收起头部 */
    fun refreshComplete() {
        // Also works when no refresh is running; it then just resets the drag state and the
        // offset.
        refreshing = false
        dragging = false
        setOffset(0f)
    }

    /**
     * Rounds to the nearest pixel, so 40 dp at density 2.75 gives 110.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
