/*
 * Handles a JavaScript bridge call that asks to start real-person verification. It reads the
 * verification types from the payload, logs the call and opens the verification web flow on the
 * main thread. The flow's outcome goes back to the page through the named JavaScript callback.
 */
package com.landaren.platform.account.sdk.login.realperson.web

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.landaren.platform.account.sdk.login.realperson.IPorteRealPersonCallback
import com.landaren.platform.account.sdk.utils.PorteH5logUtils
import com.landaren.platform.account.sdk.webview.js.BaseCallbackBridge
import org.json.JSONObject

class RealPersonClientBridge(private val activity: Activity) : BaseCallbackBridge() {
    override fun invoke(webView: WebView?, data: JSONObject?, callbackName: String?) {
        // optString gives an empty string for a missing key, and a null payload also gives an
        // empty string, so every type is non-null.
        val verifyType = data?.optString("verify_type") ?: ""
        val actionType = data?.optString("action_type") ?: ""
        val sceneType = data?.optString("scene_type") ?: ""
        PorteH5logUtils.report("real_person","real_person_client_bridge",
            hashMapOf(
                "stage" to "call",
                "msg" to data?.toString()
            )
        )
        // The page receives code 0 with action_type and action_ticket on success, -2 with the
        // message on failure, and -1 when the user skips.
        val realPersonCallback = object : IPorteRealPersonCallback {
            override fun onSuccess(actionType: String?, actionTicket: String?) {
                val retData = hashMapOf(
                    "action_type" to actionType,
                    "action_ticket" to actionTicket
                )
                callback(webView, callbackName, 0, "", retData)
            }

            override fun onFailed(code: Int, msg: String) {
                callback(webView, callbackName, -2, msg, null)
            }

            override fun onSkip() {
                callback(webView, callbackName, -1, "", null)
            }
        }
        // Posting to the main looper opens the web flow on the UI thread, whatever thread invoke
        // runs on.
        Handler(Looper.getMainLooper()).post {
            // A non-empty action_type selects the overload that also takes the scene type; a
            // payload with only verify_type falls to the second branch.
            if (actionType.isNotEmpty()) {
                RealPersonWebHelper.openWeb(activity, actionType, sceneType, realPersonCallback)
            } else {
                RealPersonWebHelper.openWeb(activity, verifyType, realPersonCallback)
            }
        }
    }
}
