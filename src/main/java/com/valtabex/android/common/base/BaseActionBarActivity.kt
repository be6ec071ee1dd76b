/*
 * Gives subclasses a shared frame with a toolbar: onCreate installs the base layout, and the
 * overridden setContentView then inflates each subclass layout into the container_layout
 * FrameLayout instead of replacing the whole screen. Subclasses must call super.onCreate before
 * setContentView, because the container exists only once the base layout is set. The protected
 * helpers look up the toolbar, title and right-hand text views by id on each call and change them
 * in place.
 */
package com.valtabex.android.common.base

import android.annotation.TargetApi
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
 * 公共Activity
 */
open class BaseActionBarActivity : BaseActivity() {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.setContentView is called directly because this class's own setContentView appends
        // into container_layout, which does not exist yet at this point.
        super.setContentView(R.layout.activity_base_action_bar)
        AndroidBottomSoftBar.assistActivity(findViewById(R.id.container_layout), this)
        // android 4.4 及以上设置沉淀样式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        initActionBar()
    }

    override fun setContentView(layoutResID: Int) {
        // Inflating with a null parent drops the layout_ attributes on the subclass layout's root,
        // and each call adds another child, so calling it twice stacks two layouts in the
        // container.
        val contentView = LayoutInflater.from(this).inflate(layoutResID, null)
        findViewById<FrameLayout>(R.id.container_layout).addView(contentView)
    }

    override fun onResume() {
        super.onResume()
        AutoSize.autoConvertDensityOfGlobal(this)
    }

    /**
     * 初始化ActionBar
     */
    private fun initActionBar() {
        // The built-in toolbar title is cleared so only the action_bar_title TextView, filled by
        // setActionBarTitle, shows text.
        findViewById<Toolbar>(R.id.toolbar).title = ""
        // 设置 actionbar
        setSupportActionBar(findViewById(R.id.toolbar))
        // 解决md风格的状态栏
        val mActionBarView = findViewById<Toolbar>(R.id.toolbar)
        setStatusBar(mActionBarView)
        //点击左侧关闭按钮关闭软键盘和当前页面
        findViewById<FrameLayout>(R.id.back_layout).setOnClickListener {
            // The keyboard is hidden first, then the normal back handling runs, which finishes the
            // screen unless a subclass overrides onBackPressed.
            closeSoftKeyInput(this)
            onBackPressed()
        }
    }

    /**
     * 设置ActionBarTitle
     */
    protected fun setActionBarTitle(title: String) {
        findViewById<TextView>(R.id.action_bar_title)
                .text = title
    }

    /**
     * 设置ActionBarColor
     */
    protected fun setActionBarColor(color: Int) {
        // color is a color resource id resolved through resources, not a raw ARGB value.
        findViewById<Toolbar>(R.id.toolbar)
                .setBackgroundColor(resources.getColor(color))
    }

    /**
     * 隐藏ActionBar
     */
    protected fun hideActionBar() {
        findViewById<Toolbar>(R.id.toolbar)
                .visibility = View.GONE
    }

    /**
     * 显示ActionBar
     */
    protected fun showActionBar() {
        findViewById<Toolbar>(R.id.toolbar)
                .visibility = View.VISIBLE
    }

    /**
     * 设置确定按钮的点击
     */
    protected fun setConfirmButtonOnClickListener(text: String, listener: () -> Unit) {
        findViewById<TextView>(R.id.rightText).text = text;
        findViewById<TextView>(R.id.rightText)
                .setOnClickListener { listener.invoke() }
    }
}
