package com.torvinor.support.basewebview.h5log

import com.landaren.combo.trace.H5LogProxy
import org.json.JSONObject

/**
 * The web views' logs: each goes to the SDK's log service (H5LogProxy) as an event, alarms as alarms.
 */
object WebviewH5Log {
    fun report(json: JSONObject) {
        // "type" is the log service's own field, so the report's type goes as h5_type.
        H5LogProxy.recordEvent(json.keys().asSequence().associate { (if (it == "type") "h5_type" else it) to json.opt(it)?.toString() } +
            ("module" to "webview"))
    }

    /** A page's bridge call: which bridge, on which page, answered to which callback. */
    fun jsReport(name: String, url: String?, originalUrl: String?, callback: String?) {
        H5LogProxy.recordEvent(mapOf("module" to "webview", "h5_type" to "js_bridge", "bridge" to name,
            "url" to url, "original_url" to originalUrl, "callback" to callback))
    }

    fun h5Report(event: String, webviewType: Int, params: Map<String, Any?>, type: WebviewType) {
        H5LogProxy.recordEvent(params + mapOf("module" to "webview", "event" to event, "webview_type" to webviewType,
            "webview_kind" to type.name))
    }

    fun alarm(code: Int, msg: String, params: Map<String, String>) {
        H5LogProxy.alarm(code, msg, params)
    }
}
