package com.torvinor.framework.base

import android.app.Activity
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.InvokeNotify
import org.json.JSONObject

/**
 * The SDK's hold on the game's Activity, set by ComboApplication as the Activity is created and resumed.
 */
class SDKConfig private constructor() {

    lateinit var activity: Activity

    fun activityInit(): Boolean = this::activity.isInitialized

    private val answers = HashMap<String, IInvokeCallback>()

    /** The engine's call funcName now waits for its answer through callback. */
    fun waitAnswer(funcName: String, callback: IInvokeCallback) {
        answers[funcName] = callback
    }

    /**
     * Answers the engine's latest call of funcName with json ({"ret","msg","data"}); with no call
     * waiting, the answer goes out as the event funcName.
     */
    fun callback(funcName: String, json: String) {
        val result = JSONObject(json)
        val answer = answers.remove(funcName) ?: return InvokeNotify.notify(funcName, result)
        val data = result.opt("data")
        answer.callback(result.optInt("ret"), result.optString("msg"), data)
    }

    companion object {
        @get:JvmName("instance")
        val instance = SDKConfig()

        fun getInstance(): SDKConfig = instance
    }
}
