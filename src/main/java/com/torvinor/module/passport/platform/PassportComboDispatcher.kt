/*
 * Turns each engine passport call into a call on the Porte account SDK. invoke parses params into
 * JSON and builds one answer callback plus one login callback. It handles the login screen, the
 * stored-token check, account login and switch, refresh and logout itself, and passes every other
 * name to PassportFlows. invokeReturn gives the account list, the current account and the login
 * config at once as JSON strings.
 */
package com.torvinor.module.passport.platform

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.landaren.platform.account.sdk.Porte
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.callback.ILogoutCallback
import com.landaren.platform.account.sdk.config.LoginConfigUtils
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.utilities.JsonHelper
import com.torvinor.openapi.ComboApplication
import org.json.JSONArray
import org.json.JSONObject

/**
 * The engine's passport_* calls: the login screen, the login from the stored token, the account
 * list and switch, refresh and logout (the other flows: [PassportFlows]). Each answers the account
 * (as JSON) or the flow's code.
 */
object PassportComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        // Null or unparsable params give an empty object, so every optString below falls back to
        // its default instead of throwing.
        val json = try {
            JSONObject(params ?: "")
        } catch (e: Exception) {
            JSONObject()
        }
        val answer = InvokeCallback(index, "passport_$methodName")
        val activity = ComboApplication.getCurrentActivity()
        // Also handed to PassportFlows, so every login-type flow answers the same way: the account
        // as data, or the SDK's code.
        val loginCallback = object : ILoginCallback {
            override fun onSuccess(account: Account?) {
                answer.callbackSuccess("", account)
            }

            override fun onFailed(code: Int, msg: String) {
                answer.callback(code, msg, null)
            }

            override fun onCancel(code: Int) {
                answer.callback(code, "cancel", null)
            }
        }
        when (methodName) {
            "login" -> if (activity == null) answer.callback(-20003, "no activity", null) else Porte.showLogin(activity, loginCallback)
            "login_check" -> if (PorteAccountManager.getLoggedAccount() == null) {
                answer.callback(-20002, "no logged account", null)
            } else {
                LoginManager.loginCheck(activity, loginCallback)
            }
            "login_account", "switch" -> if (activity == null) {
                answer.callback(-20003, "no activity", null)
            } else if (methodName == "switch") {
                LoginManager.loginSwitch(activity, json.optString("aid"), loginCallback)
            } else {
                LoginManager.login(activity, json.optString("aid"), loginCallback)
            }
            "refresh" -> LoginManager.refreshAccount(loginCallback)
            "logout" -> {
                // Matches type against LogoutType names ignoring case, so "server" or "Server"
                // picks SERVER; a missing or unknown type also falls back to SERVER.
                val type = LogoutType.values().firstOrNull { it.name.equals(json.optString("type", "SERVER"), true) }
                    ?: LogoutType.SERVER
                LoginManager.logout(type, PorteAccountManager.getCurrentAccount(), object : ILogoutCallback {
                    override fun onSuccess() {
                        answer.callbackSuccess("", null)
                    }

                    override fun onFailed(errCode: Int, errMsg: String) {
                        answer.callback(errCode, errMsg, null)
                    }
                })
            }
            else -> if (!PassportFlows.invoke(methodName, json, answer, activity, loginCallback) && index >= 0) {
                answer.callback(-10, "no such method: passport_$methodName", null)
            }
        }
    }

    /**
     * Each account is serialised by JsonHelper and parsed back so the list becomes one JSON array,
     * and an empty store gives "[]". No logged account, or no config, gives an empty string.
     */
    override fun invokeReturn(methodName: String, params: String?): String = when (methodName) {
        "accounts" -> JSONArray(PorteAccountManager.accounts().map { JSONObject(JsonHelper.toJSONString(it)) }).toString()
        "current" -> PorteAccountManager.getLoggedAccount()?.let { JsonHelper.toJSONString(it) } ?: ""
        "login_config" -> LoginConfigUtils.obtain()?.let { JsonHelper.toJSONString(it) } ?: ""
        else -> JSONObject().put("ret", "-10").put("msg", "no such method: passport_$methodName").toString()
    }
}
