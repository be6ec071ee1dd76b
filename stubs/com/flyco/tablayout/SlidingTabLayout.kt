// Stand-in for FlycoTabLayout's SlidingTabLayout (titled tabs over a ViewPager): only what this app calls.
package com.flyco.tablayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** One tab per page title; tapping a tab turns the pager, and the selected tab is underlined. */
class SlidingTabLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var pager: ViewPager? = null
    private val selectedColor = Color.parseColor("#333333")
    private val indicator = Paint().apply { color = selectedColor }

    var currentTab = 0
        set(value) {
            field = value
            pager?.let { if (it.currentItem != value) it.currentItem = value }
            for (i in 0 until childCount) (getChildAt(i) as TextView).setTextColor(if (i == value) selectedColor else Color.parseColor("#999999"))
            invalidate()
        }

    /**
     * Tabs here never scroll and always share the width equally, unlike FlycoTabLayout's
     * SlidingTabLayout, which scrolls horizontally and sizes each tab to its title unless
     * configured otherwise.
     */
    init {
        orientation = HORIZONTAL
        setWillNotDraw(false)
    }

    fun setViewPager(viewPager: ViewPager) {
        pager = viewPager
        removeAllViews()
        val adapter = viewPager.adapter ?: throw IllegalStateException("ViewPager has no adapter")
        for (i in 0 until adapter.count) {
            addView(TextView(context).apply {
                text = adapter.getPageTitle(i)
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                setOnClickListener { currentTab = i }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentTab = position
            }
        })
        currentTab = viewPager.currentItem
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val tab = getChildAt(currentTab) ?: return
        val h = 2 * resources.displayMetrics.density
        canvas.drawRect(tab.left.toFloat(), height - h, tab.right.toFloat(), height.toFloat(), indicator)
    }
}
