/*
 * Writes error, debug and verbose messages to the Android log, all under one tag.
 */
package com.landaren.aerial.core.utils

import android.util.Log

internal object LogUtil {
    private const val TAG = "Aerial"

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun v(msg: String) {
        Log.v(TAG, msg)
    }
}
