/*
 * Opens the real-person page in the host's web handler and routes its result to an
 * IPorteRealPersonCallback. The query is either an action type with a scene type or a single
 * verify type. Both openWeb overloads go through open, which registers the realPersonResult bridge
 * before loading the url. The bridge closes the page and maps the code to a callback method, and a
 * close of the page maps to onSkip.
 */
package com.landaren.platform.account.sdk.login.realperson.web

import android.app.Activity
import android.net.Uri
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.login.realperson.IPorteRealPersonCallback
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.webview.IPorteWebCallback
import com.landaren.platform.account.sdk.webview.PorteWebViewHelper
import com.landaren.platform.account.sdk.webview.js.IWebNotifyCallback
import com.landaren.platform.account.sdk.webview.js.JsFactory
import com.landaren.platform.account.sdk.webview.js.WebNotifyBridge
import com.landaren.platform.account.sdk.webview.js.WebNotifyData
import org.json.JSONObject

/**
 * The real-person (face) check page. It reports through bridge realPersonResult:
 * `{"type":"realPerson","code":0,"response_data":{"action_type","action_ticket"}}` passed, code -1
 * skipped, another code failed; closing it counts as skipped.
 */
object RealPersonWebHelper {
    fun openWeb(activity: Activity, actionType: String, sceneType: String, callback: IPorteRealPersonCallback) {
        open(activity, mapOf("action_type" to actionType, "scene_type" to sceneType), callback)
    }

    fun openWeb(activity: Activity, verifyType: String, callback: IPorteRealPersonCallback) {
        open(activity, mapOf("verify_type" to verifyType), callback)
    }

    private fun open(activity: Activity, query: Map<String, String>, callback: IPorteRealPersonCallback) {
        // Fails with -20003 when the host gave no web handler; no bridge is registered then.
        val handler = PorteCustomUIHelper.webHandler ?: return callback.onFailed(-20003, "no web handler")
        JsFactory.register("realPersonResult", WebNotifyBridge(object : IWebNotifyCallback {
            override fun onNotify(data: WebNotifyData) {
                // Only the page is closed here; the bridge is not unregistered.
                PorteWebViewHelper.webCallClose()
                // A missing or malformed response_data yields an empty object. A code-0 result
                // with no data then calls onSuccess with two empty strings, which is optString's
                // default.
                val answer = runCatching { JSONObject(data.responseData ?: "") }.getOrDefault(JSONObject())
                // A null code falls to the else branch and becomes onFailed(-1, ...). An explicit
                // -1 gives onSkip instead.
                when (data.code) {
                    0 -> callback.onSuccess(answer.optString("action_type"), answer.optString("action_ticket"))
                    -1 -> callback.onSkip()
                    else -> callback.onFailed(data.code ?: -1, data.message ?: "")
                }
            }
        }))
        // Keys are appended in map order, so the first overload gives
        // real-person?action_type=..&scene_type=.., with the values escaped by Uri.Builder.
        val url = Uri.parse(PorteInfo.webBaseUrl + "real-person").buildUpon()
            .apply { query.forEach { (k, v) -> appendQueryParameter(k, v) } }.build().toString()
        // Closing the page counts as a skip, not as a failure.
        handler(activity, url, false, object : IPorteWebCallback {
            override fun onClose() {
                callback.onSkip()
            }
        })
    }
}
