/*
 * Sends the MDK platform's events to H5LogProxy as one flat map.
 */
package com.landaRen.sdk.platform.module.kibana

import com.landaren.combo.trace.H5LogProxy

/** The MDK platform's reports to the log service. */
object MDKKibanaReport {
    /**
     * The module gets the mdk_ prefix, e.g. pay becomes mdk_pay; extra is added last, so its keys
     * overwrite module, action, code or msg.
     */
    fun report(module: String, action: String, code: Int, msg: String, extra: Map<String, Any?>? = null) {
        H5LogProxy.recordEvent(hashMapOf<String, Any?>("module" to "mdk_$module", "action" to action, "code" to code, "msg" to msg)
            .apply { extra?.let { putAll(it) } })
    }

    /**
     * The pay stage becomes the action, with code 0 and an empty msg.
     */
    fun payModuleKibanaReport(stage: String, data: Map<String, Any?>) = report("pay", stage, 0, "", data)
}
