package com.landaren.sdk.payplatform.cashier

import com.landaren.sdk.payplatform.caller.LasionOrderInfo
import com.landaren.sdk.payplatform.utils.LasionLog

/**
 * The current payment's state and the cashier's options; the result goes to the caller that
 * opened the cashier, once.
 */
object CashierConfig {
    /** Told the end of a payment: success, or the failure code and message. */
    interface ResultCallback {
        fun onSuccess(orderId: String?)
        fun onFailed(code: Int, msg: String)
    }

    var blockH5Cashier = false
    var currentJWTToken = ""
        private set
    var currentLifeCycle = ""
        private set
    var currentOrderInfo: LasionOrderInfo? = null
        private set
    var currentH5CashierURL = ""
        private set
    var cashierLang = "zh-cn"
    var cashierType = "app"
    var cashierModelId = "default"
    /** Seconds the H5 page has to show itself before the native cashier takes over. */
    var h5CashierLoadingLimit = 8
    var foldCashierABResult = false
    var disableUserMarketingABResult = false
    var buttonTextItalic = false
    var fontPath = ""
    var resultCallback: ResultCallback? = null

    fun setCurrentPayInfo(jwt: String?, lifecycleId: String, h5Url: String, orderInfo: LasionOrderInfo?) {
        currentJWTToken = jwt ?: ""
        currentLifeCycle = lifecycleId
        currentH5CashierURL = h5Url
        currentOrderInfo = orderInfo
    }

    fun callBackResultSuccess() {
        LasionLog.i("pay result success ${currentOrderInfo?.orderId}")
        val callback = resultCallback ?: return
        resultCallback = null
        callback.onSuccess(currentOrderInfo?.orderId)
    }

    fun callBackResultFailed(code: Int, msg: String) {
        LasionLog.i("pay result failed $code $msg")
        val callback = resultCallback ?: return
        resultCallback = null
        callback.onFailed(code, msg)
    }
}
