/*
 * Gives bridges one answer path: callback forwards to answer, which builds {code, msg, data} and
 * runs the page's function on the main looper; JsInterface calls answer directly for an unknown
 * type.
 */
package com.torvinor.support.basewebview.js

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

/**
 * A bridge that answers: the page's callback function runs with {code, msg, data} on the main thread.
 */
abstract class BaseCallbackBridge : BaseBridge() {
    fun callback(
        webView: WebView?,
        callback: String?,
        code: Int,
        msg: String?,
        data: Map<String, Any?>?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        answer(webView, callback, code, msg, data)
    }

    companion object {
        fun answer(webView: WebView?, callback: String?, code: Int, msg: String?, data: Map<String, Any?>?) {
            // With no web view or no function name there is nothing to call, so the answer is
            // dropped.
            if (webView == null || callback.isNullOrEmpty()) return
            val answer = JSONObject().put("code", code).put("msg", msg ?: "").put("data", JSONObject(data ?: emptyMap<String, Any?>()))
            // evaluateJavascript must run on the main thread, while postMessage runs on a
            // JavaScript bridge thread.
            Handler(Looper.getMainLooper()).post { webView.evaluateJavascript("$callback($answer)", null) }
        }
    }
}
