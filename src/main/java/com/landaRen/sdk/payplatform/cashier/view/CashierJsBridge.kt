/*
 * Receives calls from the H5 cashier page on the web view's script thread and parses each one as
 * JSON. It then moves the call to the main thread, where dispatch picks the VMH5Cashier method
 * with the same name. That method gets the data as raw text and the name of the page callback it
 * answers on.
 */
package com.landaren.sdk.payplatform.cashier.view

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.landaren.sdk.payplatform.cashier.viewmodel.VMH5Cashier
import com.landaren.sdk.payplatform.utils.LasionLog
import org.json.JSONObject

/**
 * What the H5 cashier page calls: window.LasionCashierBridge.postMessage(JSON.stringify(
 * {method, data, callback})); data is handed on as text, the answer comes back as
 * callback({retcode, message, data}).
 */
class CashierJsBridge(private val vm: VMH5Cashier) {
    /**
     * Lets dispatch, and the view model calls it makes, run on the main thread instead of the
     * script thread.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(message: String?) {
        // A null or unparsable message is only logged, so no page callback ever runs for it.
        val json = runCatching { JSONObject(message ?: "") }.getOrNull() ?: return LasionLog.w("bridge bad message $message")
        val method = json.optString("method")
        // An object arrives as its JSON text. A JSON null arrives as the text "null". A missing
        // key arrives as null.
        val data = json.opt("data")?.toString()
        // A missing or empty callback becomes null, so the view model never sees an empty name.
        val callback = json.optString("callback").ifEmpty { null }
        main.post { dispatch(method, data, callback) }
    }

    fun dispatch(method: String, data: String?, callback: String?) {
        // Names must match exactly. A missing method arrives as "" and, like any unknown name, is
        // only logged, so its callback is never answered.
        when (method) {
            "showWebView" -> vm.showWebView(data, callback)
            "interceptBackEvent" -> vm.interceptBackEvent(data, callback)
            "startAliPay" -> vm.startAliPay(data, callback)
            "startWeChatPay" -> vm.startWeChatPay(data, callback)
            "startSDKPay" -> vm.startSDKPay(data, callback)
            "getVersion" -> vm.getVersion(data, callback)
            "getInstallPlatform" -> vm.getInstallPlatform(data, callback)
            "closeWebView" -> vm.closeWebView(data, callback)
            "trackEvent" -> vm.trackEvent(data, callback)
            "receivePayResult" -> vm.receivePayResult(data, callback)
            "getStorageItem" -> vm.getStorageItem(data, callback)
            "setStorageItem" -> vm.setStorageItem(data, callback)
            "removeStorageItem" -> vm.removeStorageItem(data, callback)
            else -> LasionLog.w("bridge unknown method $method")
        }
    }
}
