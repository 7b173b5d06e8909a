package com.landaren.combo.base

/**
 * How a module answers one engine call.
 */
interface IInvokeCallback {
    fun callback(code: Int, msg: String, data: Any? = null)

    fun callbackSuccess(msg: String, data: Any? = null)

    fun callbackPlainText(text: String)
}
