// Stands for the ZzImageBox library: a grid of picked image paths with an add cell and delete marks.
package me.zhouzhuo.zzimagebox

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import java.io.File

/**
 * Shows each added path in a grid of square cells, four to a row, with a delete mark on every
 * picture and the add cell always last. Every add or remove rebuilds all the children, so the
 * position passed to a listener is the item's index at the last rebuild. The AttributeSet is only
 * handed to ViewGroup, so the library's zib_ XML attributes (rows, sizes, icons) have no effect
 * here.
 */
class ZzImageBox(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    interface OnImageClickListener {
        fun onImageClick(position: Int, url: String, realPath: String, realType: Int, iv: ImageView)
        fun onDeleteClick(position: Int, url: String, realPath: String, realType: Int)
        fun onAddClick()
    }

    private class Item(val path: String, val realPath: String, val type: Int)

    private val items = mutableListOf<Item>()
    private var listener: OnImageClickListener? = null
    private val gap = (4 * resources.displayMetrics.density).toInt()

    val count: Int get() = items.size
    val allImages: List<String> get() = items.map { it.path }

    init {
        rebuild()
    }

    fun setOnImageClickListener(listener: OnImageClickListener) {
        this.listener = listener
    }

    fun addImageWithRealPathAndType(path: String, realPath: String, type: Int) {
        items.add(Item(path, realPath, type))
        rebuild()
    }

    fun removeImage(position: Int) {
        if (position in items.indices) {
            items.removeAt(position)
            rebuild()
        }
    }

    private fun rebuild() {
        removeAllViews()
        items.forEachIndexed { i, item ->
            val cell = FrameLayout(context)
            val iv = ImageView(context)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.setOnClickListener { listener?.onImageClick(i, item.path, item.realPath, item.type, iv) }
            Glide.with(this).load(File(item.path)).into(iv)
            cell.addView(iv, FrameLayout.LayoutParams(-1, -1))
            val del = label("×", 14f)
            del.setBackgroundColor(0x99000000.toInt())
            del.setTextColor(Color.WHITE)
            del.setOnClickListener { listener?.onDeleteClick(i, item.path, item.realPath, item.type) }
            cell.addView(del, FrameLayout.LayoutParams(gap * 5, gap * 5, Gravity.TOP or Gravity.END))
            addView(cell)
        }
        val add = label("+", 32f)
        add.background = GradientDrawable().apply { setStroke(gap / 2, Color.LTGRAY) }
        add.setOnClickListener { listener?.onAddClick() }
        addView(add)
    }

    private fun label(text: String, sp: Float) = TextView(context).apply {
        this.text = text
        textSize = sp
        gravity = Gravity.CENTER
        setTextColor(Color.GRAY)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) gap * 20 * COLUMNS
        else MeasureSpec.getSize(widthMeasureSpec)
        val cell = (width - paddingLeft - paddingRight) / COLUMNS
        val spec = MeasureSpec.makeMeasureSpec(maxOf(cell - 2 * gap, 0), MeasureSpec.EXACTLY)
        for (i in 0 until childCount) getChildAt(i).measure(spec, spec)
        val rows = (childCount + COLUMNS - 1) / COLUMNS
        setMeasuredDimension(width, rows * cell + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cell = (width - paddingLeft - paddingRight) / COLUMNS
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            val x = paddingLeft + i % COLUMNS * cell + gap
            val y = paddingTop + i / COLUMNS * cell + gap
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
        }
    }

    private companion object {
        const val COLUMNS = 4
    }
}
