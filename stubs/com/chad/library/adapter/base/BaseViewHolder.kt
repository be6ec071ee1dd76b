// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseViewHolder: only what this app calls.
package com.chad.library.adapter.base

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.TextView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(viewId: Int): T {
        // A missing id throws here, whereas BRVAH's getView gives null.
        val view = views.get(viewId) ?: itemView.findViewById<View>(viewId)
            ?: throw IllegalArgumentException("No view with id $viewId in this row")
        views.put(viewId, view)
        return view as T
    }

    fun setText(viewId: Int, value: CharSequence?): BaseViewHolder {
        getView<TextView>(viewId).text = value
        return this
    }
}
