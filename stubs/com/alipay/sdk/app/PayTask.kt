// Stands for Alipay's PayTask: a billing service that answers unpaid unless a test sets PayTask.resultStatus.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to resultStatus, "result" to "")

    companion object {
        @JvmStatic
        var resultStatus = "6001"
    }
}
