/*
 * Opens an account web page for a risk step and turns its outcome into IRiskVerifyCallback calls.
 * Both public methods only build a page path and a query, then share the private open. open
 * registers a resultCallback bridge, reports WEB_VERIFY_START and hands the URL to the host's web
 * handler. The page ends the step through the bridge; the user ends it through the close callback.
 */
package com.landaren.platform.account.sdk.risk.web

import android.app.Activity
import android.net.Uri
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.risk.IRiskVerifyCallback
import com.landaren.platform.account.sdk.risk.RISK_CANCELLED
import com.landaren.platform.account.sdk.risk.RiskStage
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.webview.IPorteWebCallback
import com.landaren.platform.account.sdk.webview.PorteWebViewHelper
import com.landaren.platform.account.sdk.webview.js.IWebNotifyCallback
import com.landaren.platform.account.sdk.webview.js.JsFactory
import com.landaren.platform.account.sdk.webview.js.WebNotifyBridge
import com.landaren.platform.account.sdk.webview.js.WebNotifyData

/**
 * The risk checks done on an account web page (identity check, phone binding). The page reports
 * through bridge resultCallback: `{"type":"risk","code":0}` passed, another code failed.
 */
object RiskWebHelper {
    fun openAuthWeb(activity: Activity, ticket: String, actionType: String, callback: IRiskVerifyCallback) {
        open(activity, "risk/verify", mapOf("ticket" to ticket, "action_type" to actionType), callback)
    }

    fun processBindPhone(activity: Activity, actionType: String, actionTicket: String, status: String, callback: IRiskVerifyCallback) {
        open(activity, "risk/bind-mobile", mapOf("action_type" to actionType, "action_ticket" to actionTicket, "status" to status), callback)
    }

    private fun open(activity: Activity, page: String, query: Map<String, String>, callback: IRiskVerifyCallback) {
        val handler = PorteCustomUIHelper.webHandler
        // With no web handler the step ends at once: COMPLETE is sent first, then failure code
        // -20003, so the caller still sees its stage closed.
        if (handler == null) {
            callback.onStageChange(RiskStage.COMPLETE)
            callback.onFailed(-20003, "no web handler")
            return
        }
        JsFactory.register("resultCallback", WebNotifyBridge(object : IWebNotifyCallback {
            override fun onNotify(data: WebNotifyData) {
                // Notifications of any other type are ignored and leave the bridge registered, so
                // a later risk message can still end this step.
                if (data.type != "risk") return
                PorteWebViewHelper.unRegisterJSBridge()
                PorteWebViewHelper.webCallClose()
                callback.onStageChange(RiskStage.COMPLETE)
                // A null code counts as failure -1; only code 0 is a success.
                if (data.code == 0) callback.onSuccess() else callback.onFailed(data.code ?: -1, data.message ?: "")
            }
        }))
        // Uri.Builder encodes the query values. For example, ticket t and action_type a give
        // webBaseUrl + risk/verify?ticket=t&action_type=a.
        val url = Uri.parse(PorteInfo.webBaseUrl + page).buildUpon()
            .apply { query.forEach { (k, v) -> appendQueryParameter(k, v) } }.build().toString()
        callback.onStageChange(RiskStage.WEB_VERIFY_START)
        handler(activity, url, false, object : IPorteWebCallback {
            override fun onClose() {
                callback.onStageChange(RiskStage.COMPLETE)
                callback.onCancel(RISK_CANCELLED)
            }
        })
    }
}
