/*
 * Logs SDK messages through ComboLog with a "[porte] " prefix; the report methods also raise a
 * PorteH5logUtils alarm, coded -1 for warnings and -2 for errors.
 */
package com.landaren.platform.account.sdk.utils

import com.torvinor.framework.utils.ComboLog

object PorteLogUtils {
    private const val TAG = "[porte] "

    fun i(msg: String) {
        ComboLog.i(TAG + msg)
    }

    fun w(msg: String, tr: Throwable) {
        ComboLog.w(TAG + msg, tr)
    }

    /** Logs and reports to the log service as a warning alarm. */
    fun reportWarning(msg: String?) {
        ComboLog.w(TAG + msg)
        PorteH5logUtils.alarm("porte", "warning", -1, msg ?: "")
    }

    fun reportError(msg: String) {
        ComboLog.e(TAG + msg)
        PorteH5logUtils.alarm("porte", "error", -2, msg)
    }
}
