/*
 * Routes the engine's oaid calls by name: invoke answers through a callback bound to the call's
 * index, and invokeReturn answers with a string at once, which invoke reuses for the three
 * getters. Params that are null or not JSON become an empty object, so set_oaid then takes the raw
 * params text as the id and set_enable defaults to true.
 */
package com.landaren.oaidkit

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import org.json.JSONObject

/** The engine's "oaid_*" calls: the getters answer their value as text, the setters success. */
object OAIDComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        val callback = InvokeCallback(index, "oaid_$methodName")
        val json = try {
            JSONObject(params ?: "")
        } catch (e: Exception) {
            JSONObject()
        }
        when (methodName) {
            "get_valid_oaid", "get_raw_oaid", "get_oaid_expire_time" -> callback.callbackPlainText(invokeReturn(methodName, params))
            "set_oaid" -> OAIDModule.setOAID(json.optString("oaid", params ?: "")).also { callback.callbackSuccess("") }
            "set_enable" -> OAIDModule.setEnable(json.optBoolean("enable", true)).also { callback.callbackSuccess("") }
            else -> if (index >= 0) callback.callback(-10, "no such method: oaid_$methodName")
        }
    }

    override fun invokeReturn(methodName: String, params: String?): String = when (methodName) {
        "get_valid_oaid" -> OAIDModule.getValidOAID()
        "get_raw_oaid" -> OAIDModule.getRawOaid()
        "get_oaid_expire_time" -> OAIDModule.getOaidExpireTime().toString()
        else -> JSONObject().put("ret", "-10").put("msg", "no such method: oaid_$methodName").toString()
    }
}
