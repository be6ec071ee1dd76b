/*
 * Activity base that wraps every subclass layout in a shared frame with a green action bar.
 * onCreate installs activity_green_action_bar through super.setContentView, and the overridden
 * setContentView then places subclass layouts into container_layout. Subclasses must therefore
 * call setContentView only after super.onCreate. The toolbar becomes the support action bar with
 * its own title hidden, and protected helpers change the custom title, color, visibility and
 * right-hand button.
 */
package com.valtabex.android.common.base

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.valtabex.android.common.R
import com.valtabex.android.common.closeSoftKeyInput
import com.valtabex.android.common.utils.AndroidBottomSoftBar
import me.jessyan.autosize.AutoSize

/**
 * 公用ActionBar样式, 使用该Activity
 */
open class GreenActionBarActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //强制设置ContentView
        super.setContentView(R.layout.activity_green_action_bar)
        AndroidBottomSoftBar.assistActivity(findViewById<FrameLayout>(R.id.container_layout), this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent status flag exists only from API 19.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        initActionBar()
    }

    override fun setContentView(layoutResID: Int) {
        // A null parent drops the layout root's layout_* attributes, so the view gets
        // FrameLayout's default match-parent params. Each call adds another view instead of
        // replacing the previous one.
        val view = LayoutInflater.from(this).inflate(layoutResID, null)
        findViewById<FrameLayout>(R.id.container_layout).addView(view)
    }

    override fun onResume() {
        super.onResume()
        AutoSize.autoConvertDensityOfGlobal(this)
    }

    private fun initActionBar() {
        //第一次初始化后隐藏toolbar里面的文本
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById(R.id.toolbar))
        //设置沉浸式状态栏
        setStatusBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<FrameLayout>(R.id.back_layout).setOnClickListener {
            //关闭软键盘
            closeSoftKeyInput(this)
            this@GreenActionBarActivity.onBackPressed()
        }
    }

    /**
     * 在子类Activity中调用,设置标题
     */
    protected fun setActionBarTitle(title: String) {
        findViewById<TextView>(R.id.action_bar_title).text = title
    }

    /**
     * 在子类Activity中调用，设置actionBar背景色
     */
    protected fun setActionBarColor(color: Int) {
        // color is a color resource id, not an ARGB value; resources.getColor resolves it.
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(resources.getColor(color))
    }

    /**
     * 在子类Activity中调用, 隐藏actionBar,如果需要重新出现调用[showActionBar]
     */
    protected fun hideActionBar() {
        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
    }

    protected fun showActionBar() {
        findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
    }

    protected fun setConfirmButtonOnClickListener(text: String, listener: () -> Unit) {
        findViewById<TextView>(R.id.rightText).text = text
        // Each call replaces the previous listener on rightText.
        findViewById<TextView>(R.id.rightText).setOnClickListener { _ -> listener() }
    }
}
