/*
 * Wraps a type string and a payload into a JSON object of the form {"type": ..., "data": ...} and
 * hands it to Unity's UnitySendMessage, aimed at a fixed game object and method. Both post
 * overloads build the same envelope and differ only in how the payload arrives. Every failure is
 * logged and swallowed, so callers never see an exception.
 */
package com.landaren.astrolabe.core

import android.os.Handler
import android.os.Looper
import com.landaren.astrolabe.log.log
import org.json.JSONObject

object APMNotificationBridge {

    private const val TAG = "APMNotification"
    private const val GAME_OBJECT = "AstrolabeAPMNotification"
    private const val METHOD = "OnNativeNotify"
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun post(type: String, data: Map<String, Any?>) {
        try {
            val json = JSONObject()
            json.put("type", type)
            // The map is converted through JSONObject's map constructor, so its values are
            // serialized as JSON values.
            json.put("data", JSONObject(data))
            sendToUnity(json.toString())
        } catch (e: Exception) {
            log.i(TAG, "post error: ${e.message}")
        }
    }

    @JvmStatic
    fun post(type: String, data: JSONObject) {
        try {
            val json = JSONObject()
            json.put("type", type)
            json.put("data", data)
            sendToUnity(json.toString())
        } catch (e: Exception) {
            log.i(TAG, "post error: ${e.message}")
        }
    }

    private fun sendToUnity(json: String) {
        val send = Runnable {
            try {
                // The class is looked up by name at call time; when it is absent from the
                // classpath, the exception is caught and logged below.
                val playerClass = Class.forName("com.unity3d.player.UnityPlayer")
                val unitySendMessage = playerClass.getMethod(
                    "UnitySendMessage",
                    String::class.java,
                    String::class.java,
                    String::class.java
                )
                unitySendMessage.invoke(null, GAME_OBJECT, METHOD, json)
            } catch (e: Exception) {
                log.i(TAG, "sendToUnity failed: ${e.message}")
            }
        }
        // Runs at once on the main thread; any other thread queues the send on the main handler,
        // so the invocation always happens on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run()
        } else {
            mainHandler.post(send)
        }
    }
}
