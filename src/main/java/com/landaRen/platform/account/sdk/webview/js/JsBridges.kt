package com.landaren.platform.account.sdk.webview.js

import android.webkit.WebView
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/** What an account page notifies through a WebNotifyBridge: its flow, code, scene and answer. */
data class WebNotifyData(
    val type: String?,
    val code: Int?,
    val scene: String?,
    val message: String?,
    val responseData: String?
)

interface IWebNotifyCallback {
    fun onNotify(data: WebNotifyData)
}

/**
 * A method the account pages call by name (see [JsFactory]); [callback] answers the page by
 * evaluating `callbackName({"code","msg","data"})` in it.
 */
abstract class BaseCallbackBridge {
    abstract fun invoke(webView: WebView?, data: JSONObject?, callbackName: String?)

    fun callback(webView: WebView?, callbackName: String?, code: Int, msg: String, data: Map<String, Any?>?) {
        if (webView == null || callbackName.isNullOrEmpty()) return
        val answer = JSONObject().put("code", code).put("msg", msg).put("data", JSONObject(data ?: emptyMap<String, Any?>()))
        webView.post { webView.evaluateJavascript("$callbackName($answer)", null) }
    }
}

/** Hands a page's result (`{"type","code","scene","message","response_data"}`) to [callback]. */
class WebNotifyBridge(private val callback: IWebNotifyCallback) : BaseCallbackBridge() {
    override fun invoke(webView: WebView?, data: JSONObject?, callbackName: String?) {
        data ?: return
        callback.onNotify(
            WebNotifyData(
                data.optString("type"),
                if (data.has("code")) data.optInt("code") else null,
                data.optString("scene"),
                data.optString("message"),
                data.opt("response_data")?.toString()
            )
        )
    }
}

/** The bridges the account pages may call, by name. */
object JsFactory {
    private val bridges = ConcurrentHashMap<String, BaseCallbackBridge>()

    fun register(name: String, bridge: BaseCallbackBridge) {
        bridges[name] = bridge
    }

    fun get(name: String): BaseCallbackBridge? = bridges[name]

    fun clear() {
        bridges.clear()
    }
}
