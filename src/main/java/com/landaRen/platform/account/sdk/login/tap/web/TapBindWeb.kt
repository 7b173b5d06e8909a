/*
 * Drives the phone-binding page for a third-party account and logs the events of that login.
 * openWeb registers a resultCallback bridge, loads the page with the given action ticket, and
 * answers ITapBindWebCallback either from the bridge or, as -20013, from a close of the page.
 * TapLoginReport sends one event under the "taptap" category per call.
 */
package com.landaren.platform.account.sdk.login.tap.web

import android.app.Activity
import android.net.Uri
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteH5logUtils
import com.landaren.platform.account.sdk.webview.IPorteWebCallback
import com.landaren.platform.account.sdk.webview.PorteWebViewHelper
import com.landaren.platform.account.sdk.webview.js.IWebNotifyCallback
import com.landaren.platform.account.sdk.webview.js.JsFactory
import com.landaren.platform.account.sdk.webview.js.WebNotifyBridge
import com.landaren.platform.account.sdk.webview.js.WebNotifyData

interface ITapBindWebCallback {
    fun onSuccess()

    fun onFailed(code: Int, message: String)
}

/**
 * The page that binds a phone to a TapTap account with no phone yet (action ticket from the
 * server). It reports through bridge resultCallback: `{"type":"bindMobile","code":0}` bound.
 */
object TapBindWebHelper {
    fun openWeb(activity: Activity?, ticket: String, callback: ITapBindWebCallback) {
        val handler = PorteCustomUIHelper.webHandler
        // A null activity or a missing web handler fails with -20003 before any bridge is
        // registered.
        if (activity == null || handler == null) return callback.onFailed(-20003, "")
        JsFactory.register("resultCallback", WebNotifyBridge(object : IWebNotifyCallback {
            override fun onNotify(data: WebNotifyData) {
                // Notifications of any other type are ignored and leave the bridge and page in
                // place. BindWebHelper registers a bridge under the same resultCallback name.
                if (data.type != "bindMobile") return
                PorteWebViewHelper.unRegisterJSBridge()
                PorteWebViewHelper.webCallClose()
                // Only code 0 succeeds. Here -1 is a failure rather than a cancel, and a null code
                // becomes -1.
                if (data.code == 0) callback.onSuccess() else callback.onFailed(data.code ?: -1, data.message ?: "")
            }
        }))
        // The ticket is sent as the action_ticket query parameter of webBaseUrl +
        // "tap/bind-mobile".
        val url = Uri.parse(PorteInfo.webBaseUrl + "tap/bind-mobile").buildUpon()
            .appendQueryParameter("action_ticket", ticket).build().toString()
        handler(activity, url, false, object : IPorteWebCallback {
            override fun onClose() {
                callback.onFailed(-20013, "cancel")
            }
        })
    }
}

object TapLoginReport {
    fun reportTapLoginInvoke() = PorteH5logUtils.report("taptap", "login_invoke")

    fun reportTapLoginFailed() = PorteH5logUtils.report("taptap", "login_failed")

    fun reportTapTapFailed() = PorteH5logUtils.report("taptap", "taptap_failed")
}
