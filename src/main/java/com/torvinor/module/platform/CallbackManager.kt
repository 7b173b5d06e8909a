/*
 * Wraps a result code and message in the framework's result JSON and adds optional data. It then
 * hands the text to SDKConfig.callback under the engine call's name. Each helper fixes one
 * "login_*" name, and only login passes data.
 */
package com.torvinor.module.platform

import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject

/** The answers of the login channel's calls, each to the engine's call of its name. */
object CallbackManager {
    fun getInstance() = this

    fun callback(funcName: String, code: Int, msg: String, data: JSONObject? = null) {
        // putOpt skips a null data, so results without data carry no "data" key.
        val json = JSONObject(FrameworkHandler.getResultJson(code, msg)).putOpt("data", data)
        SDKConfig.getInstance().callback(funcName, json.toString())
    }

    fun callLoginResult(code: Int, msg: String, data: JSONObject?) = callback("login_login", code, msg, data)

    fun callLogoutResult(code: Int, msg: String) = callback("login_logout", code, msg)

    fun callWillEnterGameResult(code: Int, msg: String) = callback("login_will_enter_game", code, msg)

    fun callSwitchRoleResult(code: Int, msg: String) = callback("login_switch_role", code, msg)

    fun callLogoutWithoutConfirm(code: Int, msg: String) = callback("login_logout_without_confirm", code, msg)
}
