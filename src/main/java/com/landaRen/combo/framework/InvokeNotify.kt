package com.landaren.combo.framework

import org.json.JSONObject

/**
 * Events the SDK raises by itself. They reach the engine like answers, as plain text at index -1:
 * {"name": name, "data": data}.
 */
object InvokeNotify {
    fun notify(name: String, data: Any?) {
        val message = JSONObject().put("name", name).put("data", JSONObject.wrap(data) ?: "").toString()
        InvokeCallback(-1, name).callbackPlainText(message)
    }
}
