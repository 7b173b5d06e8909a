package com.landaren.combo.framework

import com.google.gson.JsonParser
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.base.InvokeResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * The answer to the engine call at index: each result runs through ComboInternal's callback
 * interceptors, the last of which sends it to the engine.
 */
class InvokeCallback(private val index: Int, private val functionName: String) : IInvokeCallback {

    override fun callback(code: Int, msg: String, data: Any?) {
        send(InvokeResult(index, code, msg, gsonTree(data)))
    }

    override fun callbackSuccess(msg: String, data: Any?) {
        send(InvokeResult(index, 0, msg, gsonTree(data)))
    }

    /** The answer is written with Gson, which knows its own trees but not org.json's. */
    private fun gsonTree(data: Any?): Any? =
        if (data is JSONObject || data is JSONArray) JsonParser.parseString(data.toString()) else data

    override fun callbackPlainText(text: String) {
        send(InvokeResult(index, Int.MIN_VALUE, "", text))
    }

    private fun send(result: InvokeResult) {
        ComboInternal.callbackInterceptors.toList().forEach { it.intercept(result) }
    }

    override fun toString() = "InvokeCallback($functionName#$index)"
}
