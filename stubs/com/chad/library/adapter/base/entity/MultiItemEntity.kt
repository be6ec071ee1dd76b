// Stand-in for BaseRecyclerViewAdapterHelper 2.x's MultiItemEntity: only what this app calls.
package com.chad.library.adapter.base.entity

interface MultiItemEntity {
    fun getItemType(): Int
}
