package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.landaren.combo.framework.ComboInternal
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONArray
import org.json.JSONObject

/**
 * The share platforms the page may offer in its menu: the share module's usable channels, none
 * without a share module.
 */
class GetShareChannelBridge : BaseCallbackBridge() {
    override fun invoke(webView: WebView?, data: JSONObject?, callback: String?, webviewType: WebviewType?, webviewName: String?) {
        val channels = runCatching { JSONArray(ComboInternal.shareInternal()?.usableShareChannels() ?: "[]") }.getOrDefault(JSONArray())
        callback(webView = webView, callback = callback, code = 0, msg = "", data = mapOf("platforms" to channels),
            webviewType = webviewType, webviewName = webviewName)
    }
}
