package com.valtabex.android.common.base

/**
 * 接口返回的统一结构 {"code", "message", "data"}; 200 为成功
 */
class BaseResultEntity<T>(val code: Int, val message: String, val data: T)
