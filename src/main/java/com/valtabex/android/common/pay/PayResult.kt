package com.valtabex.android.common.pay

/**
 * 支付宝支付结果 (payV2 返回的 resultStatus, result)
 */
class PayResult(rawResult: Map<String, String>?) {
    val resultStatus: String = rawResult?.get("resultStatus") ?: ""
    val result: String = rawResult?.get("result") ?: ""
}
