// Stand-in for the FlowLayout library's TagAdapter: only what this app calls.
package com.zhy.view.flowlayout

import android.view.View

abstract class TagAdapter<T>(private val data: List<T>) {
    internal val preset = LinkedHashSet<Int>()
    internal var layout: TagFlowLayout? = null

    internal val count: Int get() = data.size

    internal fun getItem(position: Int): T = data[position]

    abstract fun getView(parent: FlowLayout, position: Int, t: T): View

    /** Called when a tap selects the tag at [position], and for each preset position when the tags are laid out. */
    open fun onSelected(position: Int, view: View?) {}

    /** Marks these tags selected and lays them out again; positions out of range are ignored. */
    fun setSelectedList(vararg positions: Int) {
        preset.clear()
        positions.filterTo(preset) { it in 0 until count }
        layout?.showAdapter()
    }
}
