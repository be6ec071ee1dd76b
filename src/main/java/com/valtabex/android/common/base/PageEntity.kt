package com.valtabex.android.common.base

/**
 * 分页数据
 */
class PageEntity<T>(
    val pageNum: Int = 1, val pageSize: Int = 10, val total: Long = 0, val totalPage: Int = 0,
    val list: List<T> = emptyList()
)
