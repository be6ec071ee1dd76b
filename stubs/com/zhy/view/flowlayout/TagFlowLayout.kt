// Stand-in for the FlowLayout library's TagFlowLayout (selectable tags in rows): only what this app calls.
package com.zhy.view.flowlayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout

/** Shows the adapter's tags; a tap toggles a tag's selection, shown as the checked (and selected) state. */
class TagFlowLayout(context: Context, attrs: AttributeSet?) : FlowLayout(context, attrs) {
    private var tagAdapter: TagAdapter<*>? = null
    private val selected = LinkedHashSet<Int>()

    var adapter: TagAdapter<*>
        get() = tagAdapter ?: throw IllegalStateException("TagFlowLayout has no adapter")
        set(value) {
            tagAdapter = value
            value.layout = this
            showAdapter()
        }

    /** The positions of the selected tags. */
    val selectedList: Set<Int> get() = LinkedHashSet(selected)

    internal fun showAdapter() {
        val adapter = tagAdapter ?: return
        removeAllViews()
        selected.clear()
        selected.addAll(adapter.preset)
        for (i in 0 until adapter.count) {
            val view = tagView(adapter, i)
            val lp = view.layoutParams as? MarginLayoutParams ?: MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            view.layoutParams = FrameLayout.LayoutParams(lp.width, lp.height)
            val box = TagView(context)
            box.addView(view)
            box.isChecked = i in selected
            // There is no limit on how many tags can be selected here, unlike the library's
            // TagFlowLayout, which caps the number through its max_select attribute.
            box.setOnClickListener {
                box.isChecked = !box.isChecked
                if (box.isChecked) {
                    selected.add(i)
                    adapter.onSelected(i, view)
                } else {
                    // A deselect notifies nothing here, whereas the library calls the adapter's
                    // unSelected and its select listener.
                    selected.remove(i)
                }
            }
            addView(box, MarginLayoutParams(lp))
            if (i in selected) adapter.onSelected(i, view)
        }
    }

    private fun <T> tagView(adapter: TagAdapter<T>, i: Int) = adapter.getView(this, i, adapter.getItem(i))

    private class TagView(context: Context) : FrameLayout(context), Checkable {
        private var checked = false

        override fun isChecked() = checked

        override fun setChecked(value: Boolean) {
            checked = value
            isSelected = value
            refreshDrawableState()
        }

        override fun toggle() = setChecked(!checked)

        override fun onCreateDrawableState(extraSpace: Int): IntArray {
            val state = super.onCreateDrawableState(extraSpace + 1)
            if (checked) mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
            return state
        }
    }
}
