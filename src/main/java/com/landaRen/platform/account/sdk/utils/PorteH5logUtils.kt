/*
 * Wraps H5LogProxy so that every event and alarm carries module "porte" plus its category and
 * event name.
 */
package com.landaren.platform.account.sdk.utils

import com.landaren.combo.trace.H5LogProxy

/** The account SDK's events and alarms, sent to the SDK's log service. */
object PorteH5logUtils {
    fun report(category: String, event: String, params: Map<String, Any?>? = null) {
        // The caller's keys come last in the map sum, so a param named event or category replaces
        // the base value.
        H5LogProxy.recordEvent(mapOf("module" to "porte", "category" to category, "event" to event) + params.orEmpty())
    }

    fun alarm(category: String, event: String, code: Int, msg: String, extra: Map<String, Any?>? = null) {
        H5LogProxy.alarm(code, msg, mapOf("module" to "porte", "category" to category, "event" to event) + extra.orEmpty())
    }

    fun alarmLocalNetworkError(url: String, errMsg: String) {
        alarm("network", "request_error", -1, errMsg, mapOf("url" to url))
    }
}
