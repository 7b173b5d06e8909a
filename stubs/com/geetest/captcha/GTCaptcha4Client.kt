/*
 * Stand-in for the GeeTest captcha SDK's client (a captcha service, not served): a plain dialog
 * ("Verify" / "Cancel") in place of the puzzle. Verify answers a result for the captcha id given,
 * whose pass token only [validate] (the captcha service's server-side check, which the stand-in
 * account server asks) accepts, once.
 */
package com.geetest.captcha

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class GTCaptcha4Client private constructor(private val context: Context) {
    companion object {
        const val CODE_CANCELLED = "-14460"
        private val passTokens = ConcurrentHashMap<String, String>()

        @JvmStatic
        fun getClient(context: Context) = GTCaptcha4Client(context)

        /** Whether result (the JSON a passed captcha answered) was issued for captchaId; a result counts once. */
        fun validate(captchaId: String, result: String): Boolean {
            val json = runCatching { JSONObject(result) }.getOrNull() ?: return false
            return json.optString("captcha_id") == captchaId &&
                passTokens.remove(json.optString("lot_number")) == "$captchaId:${json.optString("pass_token")}"
        }
    }

    private var captchaId = ""
    private var onSuccess: ((Boolean, String) -> Unit)? = null
    private var onFailure: ((String) -> Unit)? = null

    fun init(captchaId: String) = apply { this.captchaId = captchaId }

    fun addOnSuccessListener(listener: (status: Boolean, response: String) -> Unit) = apply { onSuccess = listener }

    fun addOnFailureListener(listener: (error: String) -> Unit) = apply { onFailure = listener }

    fun verifyWithCaptcha() {
        if (captchaId.isEmpty() || context !is Activity) {
            onFailure?.invoke(JSONObject().put("code", "-50101").put("msg", "captcha id or activity missing").toString())
            return
        }
        AlertDialog.Builder(context)
            .setTitle("Captcha")
            .setMessage("Confirm you are not a robot")
            .setCancelable(false)
            .setNegativeButton("Cancel") { _, _ ->
                onFailure?.invoke(JSONObject().put("code", CODE_CANCELLED).put("msg", "cancelled").toString())
            }
            .setPositiveButton("Verify") { _, _ ->
                val lot = UUID.randomUUID().toString()
                val pass = UUID.randomUUID().toString()
                passTokens[lot] = "$captchaId:$pass"
                onSuccess?.invoke(true, JSONObject().put("captcha_id", captchaId).put("lot_number", lot)
                    .put("pass_token", pass).put("gen_time", (System.currentTimeMillis() / 1000).toString()).toString())
            }
            .show()
    }
}
