package com.torvinor.support.basewebview.js

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.landaRen.support.utils.LogUtils
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

/**
 * The object a page calls as window.ComboJSInterface.postMessage(JSON.stringify({type, data, callback})):
 * JsFactory picks the bridge by type, and the bridge answers the page's callback.
 */
class JsInterface(private val webView: WebView, private val webviewName: String) {
    @JavascriptInterface
    fun postMessage(msg: String?) {
        val json = runCatching { JSONObject(msg ?: "") }.getOrNull() ?: return LogUtils.e("Js bridge: not a message $msg")
        val callback = json.optString("callback").takeIf { it.isNotEmpty() }
        val bridge = JsFactory.create(msg)
        if (bridge == null) {
            BaseCallbackBridge.answer(webView, callback, -1, "no such bridge: ${json.optString("type")}", null)
            return
        }
        bridge.invoke(webView, json.optJSONObject("data"), callback, WebviewType.WEBVIEW_TYPE_ACTIVITY, webviewName)
    }

    companion object {
        const val NAME = "ComboJSInterface"
    }
}
