package com.landaRen.sdk

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * "web_*" calls of the engine. A loaded view's events come back at its load call's index as plain
 * text {"name", "event", "url"}.
 */
object WebComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        val callback = InvokeCallback(index, "web_$methodName")
        val json = runCatching { JSONObject(params ?: "") }.getOrDefault(JSONObject())
        val name = json.optString("name")
        when (methodName) {
            "load" -> {
                val activity = ComboApplication.getCurrentActivity() ?: return callback.callback(-1, "no activity")
                WebViewModule.load(activity, json.optString("url"), name, json.optString("user_agent")) { callback.callbackPlainText(it) }
            }
            "show" -> WebViewModule.show(name)
            "close" -> WebViewModule.close(name)
            "append_global_user_agent" -> WebViewModule.appendGlobalUserAgent(json.optString("content"))
            "set_global_user_agent_append" -> WebViewModule.setGlobalUserAgentAppend(json.optString("content"))
            "append_user_agent" -> WebViewModule.appendUserAgent(name, json.optString("content"))
            "set_web_view_volume" -> WebViewModule.setWebViewVolume(json.optInt("volume", -1))
            "set_game_volumes" -> WebViewModule.setGameVolumes(params ?: "")
            "set_joy_pad_enable" -> WebViewModule.setJoYPadEnable(json.optString("value", null))
            "set_joy_pad_type" -> WebViewModule.setJoYPadType(json.optString("value", null))
            "set_joy_pad_exchange" -> WebViewModule.setJoYPadExchange(json.optString("value", null))
            "set_joy_pad_close_button_type" -> WebViewModule.setJoYPadCloseButtonType(json.optString("value", null))
            "set_joy_pad_close_enable" -> WebViewModule.setJoYPadCloseEnable(json.optBoolean("value"))
            "begin_test" -> WebViewModule.beginTest()
            "set_environment" -> WebViewModule.setEnvironment(json.optInt("env"))
            "set_language" -> WebViewModule.setLanguage(json.optString("lang"))
            "on_game_init_start" -> WebViewModule.onGameInitStart()
            "on_game_init_success" -> WebViewModule.onGameInitSuccess()
            "on_game_enter" -> WebViewModule.onGameEnter(json.optString("user_id"), json.optString("region"))
            "on_game_exit" -> WebViewModule.onGameExit()
            "on_game_reconnection" -> WebViewModule.onGameReconnection()
            else -> if (index >= 0) callback.callback(-10, "no such method: web_$methodName")
        }
    }

    override fun invokeReturn(methodName: String, params: String?): String {
        val json = runCatching { JSONObject(params ?: "") }.getOrDefault(JSONObject())
        return when (methodName) {
            "get_runtime_mem" -> WebViewModule.getRuntimeMem()
            "can_open_use_inner_web_view" -> WebViewModule.canOpenUseInnerWebView(json.optString("activity_id")).toString()
            else -> "{\"ret\":\"-10\",\"msg\":\"no such method: $methodName found in ${javaClass.name}\"}"
        }
    }
}
