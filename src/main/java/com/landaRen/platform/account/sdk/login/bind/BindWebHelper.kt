/*
 * Runs the bind flow. It first asks LoginManager.actionTicket for a ticket of the chosen action,
 * then registers the resultCallback bridge and loads the page in the host's web handler. The page
 * answers through BindWebNotifyCallback. bindEmailResult and bindMobileResult both go to result,
 * which removes the bridge and closes the web view before it answers the IBindCallback.
 */
package com.landaren.platform.account.sdk.login.bind

import android.app.Activity
import android.net.Uri
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.callback.IBindCallback
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.webview.IPorteWebCallback
import com.landaren.platform.account.sdk.webview.PorteWebViewHelper
import com.landaren.platform.account.sdk.webview.js.JsFactory
import com.landaren.platform.account.sdk.webview.js.WebNotifyBridge
import com.landaren.platform.account.sdk.webview.js.WebNotifyData

/**
 * The pages that bind an email or a phone to the logged account (with an action ticket of type
 * bind_email / bind_mobile). They report through bridge resultCallback:
 * `{"type":"bindEmail"|"bindMobile","code":0}` bound, -1 cancelled, another code failed.
 */
object BindWebHelper {
    fun openWeb(activity: Activity, bindMobile: Boolean, callback: IBindCallback) {
        // Without a host web handler the bind fails at once with -20003, and no ticket is
        // requested.
        val handler = PorteCustomUIHelper.webHandler ?: return callback.onFailed(-20003, "no web handler")
        val actionType = if (bindMobile) "bind_mobile" else "bind_email"
        // The bridge is registered only inside the success lambda. A failed ticket request
        // therefore registers nothing and goes straight to onFailed.
        LoginManager.actionTicket(actionType, null, { json ->
            JsFactory.register("resultCallback", WebNotifyBridge(BindWebNotifyCallback(callback)))
            // The action type doubles as the page path with '_' turned into '-', so bind_mobile
            // loads webBaseUrl + "bind-mobile". This is plain concatenation, so webBaseUrl must
            // supply any trailing '/'.
            val url = Uri.parse(PorteInfo.webBaseUrl + actionType.replace('_', '-')).buildUpon()
                .appendQueryParameter("action_ticket", json.optString("ticket")).build().toString()
            handler(activity, url, false, object : IPorteWebCallback {
                // Any close that the handler reports becomes onCancel.
                override fun onClose() {
                    callback.onCancel()
                }
            })
        }, { code, msg -> callback.onFailed(code, msg) })
    }

    fun bindEmailResult(data: WebNotifyData, callback: IBindCallback) = result(data, callback)

    fun bindMobileResult(data: WebNotifyData, callback: IBindCallback) = result(data, callback)

    private fun result(data: WebNotifyData, callback: IBindCallback) {
        // The bridge and the page are torn down first, whatever code arrived.
        PorteWebViewHelper.unRegisterJSBridge()
        PorteWebViewHelper.webCallClose()
        // Code 0 means bound and -1 means cancelled. Any other code, or a null one, fails: code 5
        // gives onFailed(5, message), and a null code gives onFailed(-1, message).
        when (data.code) {
            0 -> callback.onSuccess()
            -1 -> callback.onCancel()
            else -> callback.onFailed(data.code ?: -1, data.message ?: "")
        }
    }
}
