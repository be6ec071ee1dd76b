package com.valtabex.android.common.widget.easylayout

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet

/**
 * ConstraintLayout, 供布局直接使用 (如 "我的" 顶部栏、可点击的商品行)
 */
class EasyConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr)
