/*
 * Routes the engine's "web_*" calls by method name, reading their arguments from a params string
 * parsed as JSON. Most calls only forward to WebViewModule. Environment, language and the
 * game-stage calls are also sent to the extern modules, and environment and language to
 * OAIDModule. Only "load" and unknown methods answer through the callback at the call's index;
 * every other asynchronous call runs without a reply. invokeReturn serves the calls that need an
 * immediate string answer.
 */
package com.landaRen.sdk

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.framework.extern.ExternModulesManager
import com.landaren.oaidkit.OAIDModule
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * "web_*" calls of the engine. A loaded view's events come back at its load call's index as plain
 * text {"name", "event", "url"}. The game's stages, language and environment go to the extern modules
 * (the APM) as well, and the language and environment to the OAID module.
 */
object WebComboDispatcher : IComboDispatcher {
    /**
     * Unknown methods get the -10 answer only when index is not negative.
     */
    override fun invoke(methodName: String, params: String?, index: Int) {
        val callback = InvokeCallback(index, "web_$methodName")
        // Null or malformed params become an empty JSONObject, so each opt read falls back to its
        // default ("" for strings, 0 or the given default for numbers) instead of throwing.
        val json = runCatching { JSONObject(params ?: "") }.getOrDefault(JSONObject())
        // Read once for all methods; calls that take no name ignore it.
        val name = json.optString("name")
        when (methodName) {
            "load" -> {
                // Without a current activity no web view is made and the caller gets -1; the
                // return leaves invoke at once.
                val activity = ComboApplication.getCurrentActivity() ?: return callback.callback(-1, "no activity")
                // A missing user_agent is passed on as "". The lambda may run once per event the
                // view reports, so this one callback can answer many times.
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
            "set_environment" -> json.optInt("env").let { env ->
                WebViewModule.setEnvironment(env)
                // With no "env" key the value is 0.
                OAIDModule.setEnvironment(env)
                // Each extern module is told after the web view and OAID, in the order the manager
                // returns them.
                externModules().forEach { it.setEnvironment(env) }
            }
            "set_language" -> json.optString("lang").let { lang ->
                WebViewModule.setLanguage(lang)
                // With no "lang" key every receiver gets "".
                OAIDModule.setLanguage(lang)
                externModules().forEach { it.setLanguage(lang) }
            }
            "on_game_init_start" -> WebViewModule.onGameInitStart().also { externModules().forEach { it.onGameInitStart() } }
            "on_game_init_success" -> WebViewModule.onGameInitSuccess().also { externModules().forEach { it.onGameInitSuccess() } }
            "on_game_enter" -> (json.optString("user_id") to json.optString("region")).let { (userId, region) ->
                WebViewModule.onGameEnter(userId, region)
                // Missing user_id or region reach the modules as "".
                externModules().forEach { it.onGameEnter(userId, region) }
            }
            "on_game_exit" -> WebViewModule.onGameExit().also { externModules().forEach { it.onGameExit() } }
            "on_game_reconnection" -> WebViewModule.onGameReconnection().also { externModules().forEach { it.onGameReconnection() } }
            else -> if (index >= 0) callback.callback(-10, "no such method: web_$methodName")
        }
    }

    /**
     * Asked of the manager at each call rather than kept here.
     */
    private fun externModules() = ExternModulesManager.modules()

    /**
     * Answers synchronously with the returned string. Unknown names get a JSON error whose "ret"
     * is the string "-10" and which names this class.
     */
    override fun invokeReturn(methodName: String, params: String?): String {
        // Parsed as leniently as in invoke, so a missing activity_id is checked as "".
        val json = runCatching { JSONObject(params ?: "") }.getOrDefault(JSONObject())
        return when (methodName) {
            "get_runtime_mem" -> WebViewModule.getRuntimeMem()
            "can_open_use_inner_web_view" -> WebViewModule.canOpenUseInnerWebView(json.optString("activity_id")).toString()
            else -> "{\"ret\":\"-10\",\"msg\":\"no such method: $methodName found in ${javaClass.name}\"}"
        }
    }
}
