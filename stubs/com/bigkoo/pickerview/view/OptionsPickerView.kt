// Stands for Android-PickerView's OptionsPickerView: a bottom dialog with three linked wheels.
package com.bigkoo.pickerview.view

import android.app.Dialog
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder

/**
 * Shows three Android NumberPickers in a plain Dialog at the bottom, not the library's own wheel
 * views. Moving a wheel resets every wheel to its right to its first entry. A level with no
 * entries shows one blank row. Confirm reports the three wheel indexes only when the first level
 * is not empty.
 */
class OptionsPickerView<T>(private val b: OptionsPickerBuilder) {
    private var level1: List<T> = emptyList()
    private var level2: List<List<T>>? = null
    private var level3: List<List<List<T>>>? = null
    private val wheels = List(3) { NumberPicker(b.context).apply { descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS } }
    private val dialog = Dialog(b.context)

    init {
        val bar = LinearLayout(b.context)
        val cancel = button("取消", b.cancelColor)
        val title = TextView(b.context).apply {
            text = b.titleText
            textSize = b.titleSize.toFloat()
            gravity = Gravity.CENTER
        }
        val submit = button("确定", b.submitColor)
        bar.addView(cancel)
        bar.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(submit)
        val row = LinearLayout(b.context)
        wheels.forEach { row.addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
        val root = LinearLayout(b.context).apply { orientation = LinearLayout.VERTICAL }
        root.setBackgroundColor(0xffffffff.toInt())
        root.addView(bar)
        root.addView(row)
        wheels[0].setOnValueChangedListener { _, _, _ -> fill(1) }
        wheels[1].setOnValueChangedListener { _, _, _ -> fill(2) }
        cancel.setOnClickListener { dialog.dismiss() }
        submit.setOnClickListener {
            if (level1.isNotEmpty()) b.listener.onOptionsSelect(wheels[0].value, wheels[1].value, wheels[2].value, it)
            dialog.dismiss()
        }
        dialog.setContentView(root)
    }

    private fun button(text: String, color: Int) = TextView(b.context).apply {
        this.text = text
        textSize = b.subCalSize.toFloat()
        setTextColor(color)
        val pad = (12 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
    }

    fun setPicker(options1: List<T>, options2: List<List<T>>?, options3: List<List<List<T>>>?) {
        level1 = options1
        level2 = options2
        level3 = options3
        fill(0)
    }

    private fun fill(from: Int) {
        for (w in from..2) {
            val i = wheels[0].value
            val j = wheels[1].value
            val items = when (w) {
                0 -> level1
                1 -> level2?.getOrNull(i).orEmpty()
                else -> level3?.getOrNull(i)?.getOrNull(j).orEmpty()
            }
            val labels = items.map { it.toString() }.ifEmpty { listOf("") }.toTypedArray()
            wheels[w].displayedValues = null
            wheels[w].minValue = 0
            wheels[w].maxValue = labels.size - 1
            wheels[w].displayedValues = labels
            wheels[w].value = 0
        }
    }

    fun show() {
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
    }
}
