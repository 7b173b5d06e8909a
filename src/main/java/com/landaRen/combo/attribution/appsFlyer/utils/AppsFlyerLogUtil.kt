/*
 * Writes an info line to logcat under AppsFlyer and records the same message as a log-service
 * event named tag.
 */
package com.landaren.combo.attribution.appsFlyer.utils

import android.util.Log
import com.landaren.combo.trace.H5LogProxy

internal object AppsFlyerLogUtil {
    fun i(msg: String, tag: String) {
        Log.i("AppsFlyer", "$tag: $msg")
        H5LogProxy.recordEvent(mapOf("module" to "appsflyer", "event" to tag, "msg" to msg))
    }
}
