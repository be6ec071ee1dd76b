// Stand-in for FlycoTabLayout's CommonTabLayout (a bottom tab bar switching fragments): only what this app calls.
package com.flyco.tablayout

import android.content.Context
import android.graphics.Color
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener

/** One tab per entity (icon over title); the selected tab shows its selected icon and its fragment. */
class CommonTabLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var entities: List<CustomTabEntity> = emptyList()
    private var activity: FragmentActivity? = null
    private var fragments: List<Fragment> = emptyList()
    private var listener: OnTabSelectListener? = null

    var currentTab = 0
        set(value) {
            field = value
            updateTabs()
        }

    init {
        orientation = HORIZONTAL
    }

    fun setTabData(tabs: ArrayList<CustomTabEntity>, activity: FragmentActivity, containerId: Int, fragments: ArrayList<Fragment>) {
        // An empty tab list is accepted here, unlike FlycoTabLayout, which throws
        // IllegalStateException.
        entities = tabs
        this.activity = activity
        this.fragments = fragments
        val transaction = activity.supportFragmentManager.beginTransaction()
        for (f in fragments) if (!f.isAdded) transaction.add(containerId, f).hide(f)
        transaction.commitAllowingStateLoss()
        removeAllViews()
        val dp = resources.displayMetrics.density
        tabs.forEachIndexed { i, entity ->
            val tab = LinearLayout(context)
            tab.orientation = VERTICAL
            tab.gravity = Gravity.CENTER
            tab.addView(ImageView(context), LayoutParams((24 * dp).toInt(), (24 * dp).toInt()))
            tab.addView(TextView(context).apply {
                text = entity.getTabTitle()
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            })
            tab.setOnClickListener {
                if (i == currentTab) {
                    listener?.onTabReselect(i)
                } else {
                    currentTab = i
                    listener?.onTabSelect(i)
                }
            }
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        updateTabs()
    }

    fun setOnTabSelectListener(listener: OnTabSelectListener) {
        this.listener = listener
    }

    private fun updateTabs() {
        // Title colours and icon size are fixed and attrs is never read, unlike FlycoTabLayout,
        // which takes its text colours, icon size and indicator from XML attributes.
        for (i in 0 until childCount) {
            val tab = getChildAt(i) as LinearLayout
            val selected = i == currentTab
            (tab.getChildAt(0) as ImageView).setImageResource(
                if (selected) entities[i].getTabSelectedIcon() else entities[i].getTabUnselectedIcon())
            (tab.getChildAt(1) as TextView).setTextColor(if (selected) Color.parseColor("#333333") else Color.parseColor("#999999"))
        }
        val manager = activity?.supportFragmentManager ?: return
        if (fragments.isEmpty()) return
        val transaction = manager.beginTransaction()
        fragments.forEachIndexed { i, f -> if (i == currentTab) transaction.show(f) else transaction.hide(f) }
        transaction.commitAllowingStateLoss()
    }
}
