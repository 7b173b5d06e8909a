package com.torvinor.framework.utils

import android.util.Log

/**
 * The SDK's log; debug and verbose lines are written only while allowD is on.
 */
object ComboLog {
    private const val TAG = "combo"

    @JvmStatic
    var allowD = true

    @JvmStatic
    fun v(msg: String?) {
        if (allowD) Log.v(TAG, msg.toString())
    }

    @JvmStatic
    @JvmOverloads
    fun d(msg: String?, tr: Throwable? = null) {
        if (allowD) Log.d(TAG, msg.toString(), tr)
    }

    @JvmStatic
    @JvmOverloads
    fun i(msg: String?, tr: Throwable? = null) {
        Log.i(TAG, msg.toString(), tr)
    }

    @JvmStatic
    @JvmOverloads
    fun w(msg: String?, tr: Throwable? = null) {
        Log.w(TAG, msg.toString(), tr)
    }

    @JvmStatic
    fun w(tr: Throwable) {
        Log.w(TAG, tr)
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String?, tr: Throwable? = null) {
        Log.e(TAG, msg.toString(), tr)
    }
}
