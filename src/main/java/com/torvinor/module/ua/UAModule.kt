package com.torvinor.module.ua

import com.landaren.combo.MHYCombo
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.interf.IUAModule
import com.landaren.combo.interf.IUAModuleInternal
import com.landaren.combo.tracer.ComboTracker
import com.landaren.combo.tracer.ComboTrackerEvent
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.ua.constants.UADomain
import org.json.JSONObject

/** The user-agreement module ComboInternal loads as "user_agreement"; UserAgreementHandler does its work. */
object UAModule : IUAModule, IUAModuleInternal {
    /** What the SDK's start does once it has registered the module. */
    fun init() {
        // the agreement links follow the current configuration from the start, not only after a set_env
        ConfigCenter.currentConfig().let { UADomain.setEnv(it.env, it.gameBiz) }
        // an oversea accept or refuse goes to the log service with the agreement it answered
        UserAgreementHandler.dataReporter = { accepted, protocol ->
            ComboTracker.logUserBehavior(
                ComboTrackerEvent("user_agreement", if (accepted) 0 else -1),
                SDKData.getInstance().gameData.roleId,
                MHYCombo.accountModule()?.accountType ?: "",
                MHYCombo.accountModule()?.accountId ?: "",
                hashMapOf("accepted" to accepted, "protocol" to (protocol ?: ""))
            )
        }
    }

    /** How the engine hears of its agreement request: shown 1, skipped 2 (the reason), accepted 0, refused -1. */
    class EngineCallback(private val answer: InvokeCallback) : IUAModule.IUACallback {
        override fun onShown() = answer.callback(1, "shown")

        override fun onSkip(msg: String) = answer.callback(2, msg)

        override fun onAccept() = answer.callbackSuccess("accept")

        override fun onRefuse() = answer.callback(-1, "refuse")
    }

    /** The engine's "ua_<method>" calls. */
    object Dispatcher : IComboDispatcher {
        override fun invoke(methodName: String, params: String?, index: Int) {
            val handler = UserAgreementHandler.instance
            val callback = EngineCallback(InvokeCallback(index, "ua_$methodName"))
            when (methodName) {
                // V1 and the per-user agreement answer the request that is current, so it is registered first.
                "show_user_agreement" -> {
                    CallbackManager.registerCallback(callback)
                    handler.showUserAgreement(callback)
                }
                "show_user_agreement_with_params" -> {
                    CallbackManager.registerCallback(callback)
                    handler.showUserAgreementWithParams(params, callback)
                }
                "show_user_agreement_with_params_v2" -> handler.showUserAgreementWithParamsV2(params, callback)
                "show_with_token" -> {
                    CallbackManager.registerCallback(callback)
                    handler.showWithToken(params, callback)
                }
                "hide", "set_env", "set_language", "set_enable" -> invokeReturn(methodName, params)
                else -> InvokeCallback(index, "ua_$methodName").callback(-10, "no such method: ua_$methodName found in combo.")
            }
        }

        /** The settings answer at once: "" when done. */
        override fun invokeReturn(methodName: String, params: String?): String {
            val text = params ?: ""
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                JSONObject()
            }
            val handler = UserAgreementHandler.instance
            when (methodName) {
                "hide" -> handler.hide()
                "set_env" -> handler.setEnv(json.optString("env", text))
                "set_language" -> handler.setLanguage(json.optString("language", text))
                "set_enable" -> handler.setEnable(json.optBoolean("enable", text.trim().equals("true", ignoreCase = true)))
                else -> return "{\"ret\":\"-10\",\"msg\":\"no such method: $methodName found in ${javaClass.name}\"}"
            }
            return ""
        }
    }
}
