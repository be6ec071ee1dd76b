// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseMultiItemQuickAdapter: only what this app calls.
package com.chad.library.adapter.base

import android.util.SparseIntArray
import com.chad.library.adapter.base.entity.MultiItemEntity

/** Each item's getItemType() picks the row layout registered for it with [addItemType]. */
abstract class BaseMultiItemQuickAdapter<T : MultiItemEntity, K : BaseViewHolder>(data: List<T>?) :
    BaseQuickAdapter<T, K>(0, data) {
    private val layouts = SparseIntArray()

    protected fun addItemType(type: Int, layoutResId: Int) = layouts.put(type, layoutResId)

    override fun getDefItemViewType(position: Int): Int = data[position].getItemType()

    override fun getLayoutId(viewType: Int): Int =
        layouts.get(viewType, 0).takeIf { it != 0 } ?: throw IllegalStateException("No layout added for item type $viewType")
}
