/*
 * Logs Meta app events messages to logcat. i, w and e also record them to H5LogProxy when given a
 * tag; d never does.
 */
package com.landaren.combo.attribution.meta.utils

import android.util.Log
import com.landaren.combo.trace.H5LogProxy

/** Logs; an entry with a tag also goes to the log service as that event. */
internal object MetaLogUtil {
    private const val TAG = "MetaAppEvents"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String, tag: String = "") {
        Log.i(TAG, msg)
        record(tag, msg)
    }

    fun w(msg: String, tag: String = "") {
        Log.w(TAG, msg)
        record(tag, msg)
    }

    fun e(msg: String, tag: String = "", errorMsg: String? = null, code: Int = -1) {
        // Logcat gets msg and errorMsg joined, while the record keeps msg and adds errorMsg and
        // code as separate keys.
        Log.e(TAG, "$msg: $errorMsg")
        record(tag, msg, "error" to errorMsg, "code" to code)
    }

    private fun record(tag: String, msg: String, vararg extra: Pair<String, Any?>) {
        // An empty tag, which is the default, keeps the entry out of the log service.
        if (tag.isEmpty()) return
        H5LogProxy.recordEvent(mapOf("module" to "meta", "event" to tag, "msg" to msg, *extra))
    }
}
