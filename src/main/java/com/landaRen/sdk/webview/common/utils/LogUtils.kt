package com.landaRen.sdk.webview.common.utils

import com.torvinor.framework.utils.ComboLog

/**
 * The web view module's log lines, tagged as such in the SDK's log.
 */
object LogUtils {
    fun d(msg: String) = ComboLog.d("webview: $msg")

    fun e(msg: String) = ComboLog.e("webview: $msg")
}
