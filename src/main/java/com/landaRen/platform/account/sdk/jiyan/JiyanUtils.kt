package com.landaren.platform.account.sdk.jiyan

import android.app.Activity
import android.util.Base64
import com.geetest.captcha.GTCaptcha4Client
import org.json.JSONObject

/**
 * The GeeTest captcha: the check the server asks for at login (challenge in header x-rpc-aigis:
 * `{"session_id","mmt_type","data":"{\"captcha_id\":..}"}`) and the one a risk check shows.
 */
object JiyanUtils {
    const val ERR_NO_CAPTCHA = -20016
    const val ERR_CANCELLED = -20013
    const val ERR_CAPTCHA_FAILED = -20015

    interface GeeTestCallback {
        /** aigis: the value the repeated request sends in header x-rpc-aigis. */
        fun onSuccess(aigis: String)

        fun onFailed(code: Int, msg: String)
    }

    fun loginGeeTest(activity: Activity, aigis: String?, callback: GeeTestCallback) {
        val challenge = runCatching { JSONObject(aigis ?: "") }.getOrNull()
        val captchaId = challenge?.optString("data")?.let { runCatching { JSONObject(it) }.getOrNull() }?.optString("captcha_id")
        if (challenge == null || captchaId.isNullOrEmpty()) {
            callback.onFailed(ERR_NO_CAPTCHA, "captcha unavailable")
            return
        }
        verify(activity, captchaId, { result ->
            val encoded = Base64.encodeToString(result.toByteArray(), Base64.NO_WRAP)
            callback.onSuccess(challenge.optString("session_id") + ";" + encoded)
        }, { code, msg -> callback.onFailed(code, msg) })
    }

    /** Shows the captcha; onPass gets its result (JSON) for the server to check. */
    fun verify(activity: Activity, captchaId: String, onPass: (String) -> Unit, onFail: (Int, String) -> Unit) {
        GTCaptcha4Client.getClient(activity)
            .init(captchaId)
            .addOnSuccessListener { status, response -> if (status) onPass(response) else onFail(ERR_CAPTCHA_FAILED, response) }
            .addOnFailureListener { error ->
                val json = runCatching { JSONObject(error) }.getOrDefault(JSONObject())
                onFail(if (json.optString("code") == GTCaptcha4Client.CODE_CANCELLED) ERR_CANCELLED else ERR_CAPTCHA_FAILED, json.optString("msg"))
            }
            .verifyWithCaptcha()
    }
}
