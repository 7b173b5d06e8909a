package com.torvinor.framework.utils

import android.util.Log

/**
 * The SDK's log; debug and verbose lines are written only while allowD is on.
 */
object ComboLog {
    private const val TAG = "combo"

    @JvmStatic
    var allowD = true

    /** Handed every line (its Log priority and text, debug ones too): the APM's logback keeps them. */
    @JvmStatic
    var logback: ((Int, String) -> Unit)? = null

    private fun keep(priority: Int, msg: String?, tr: Throwable?) {
        logback?.invoke(priority, listOfNotNull(msg, tr?.let { Log.getStackTraceString(it) }).joinToString("\n"))
    }

    @JvmStatic
    fun v(msg: String?) {
        keep(Log.VERBOSE, msg, null)
        if (allowD) Log.v(TAG, msg.toString())
    }

    @JvmStatic
    @JvmOverloads
    fun d(msg: String?, tr: Throwable? = null) {
        keep(Log.DEBUG, msg, tr)
        if (allowD) Log.d(TAG, msg.toString(), tr)
    }

    @JvmStatic
    @JvmOverloads
    fun i(msg: String?, tr: Throwable? = null) {
        keep(Log.INFO, msg, tr)
        Log.i(TAG, msg.toString(), tr)
    }

    @JvmStatic
    @JvmOverloads
    fun w(msg: String?, tr: Throwable? = null) {
        keep(Log.WARN, msg, tr)
        Log.w(TAG, msg.toString(), tr)
    }

    @JvmStatic
    fun w(tr: Throwable) {
        keep(Log.WARN, null, tr)
        Log.w(TAG, tr)
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String?, tr: Throwable? = null) {
        keep(Log.ERROR, msg, tr)
        Log.e(TAG, msg.toString(), tr)
    }
}
