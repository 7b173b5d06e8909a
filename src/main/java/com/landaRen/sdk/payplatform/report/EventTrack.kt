/*
 * Holds the order number and the WeChat pay way as process-wide state that callers set. Each
 * report then sends one event named with the "lasion_" prefix. The order id and lifecycle are read
 * from CashierConfig at report time. Set values last until they are overwritten, so a later order
 * must reset them.
 */
package com.landaren.sdk.payplatform.report

import com.landaren.combo.trace.H5LogProxy
import com.landaren.sdk.payplatform.cashier.CashierConfig

/** The cashier's tracked events, each tagged with the order and the WeChat pay way in use. */
object EventTrack {
    private var currentOrderNo: String? = null
    /**
     * "" until setWechatUseType is called.
     */
    private var wechatUseType = ""

    fun setCurrentOrderNo(orderNo: String?) {
        currentOrderNo = orderNo
    }

    fun setWechatUseType(type: String) {
        wechatUseType = type
    }

    /**
     * The extra fields are added after the base fields, so an extra key with the same name
     * replaces the base value. create_order_failed, for example, adds code and trace_id.
     */
    private fun report(event: String, extra: Map<String, Any?> = emptyMap()) {
        H5LogProxy.recordEvent(mapOf(
            "event" to "lasion_$event",
            "order_id" to CashierConfig.currentOrderInfo?.orderId,
            "order_no" to currentOrderNo,
            "lifecycle_id" to CashierConfig.currentLifeCycle,
            "wechat_use_type" to wechatUseType
        ) + extra)
    }

    fun reportReceivePayRequest() = report("receive_pay_request")
    fun reportListPaymentEnd() = report("list_payment_end")
    fun reportCreateOrderStart() = report("create_order_start")
    fun reportCreateFailed(code: Int?, traceId: String?) = report("create_order_failed", mapOf("code" to code, "trace_id" to traceId))
    fun reportGetTokenFailed(msg: String?) = report("get_token_failed", mapOf("msg" to msg))
    fun reportGetTokenSuccess() = report("get_token_success")
    fun reportEventFromJs(data: String) = report("from_js", mapOf("data" to data))
}
