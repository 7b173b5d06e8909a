/*
 * Passes each APM log call straight to android.util.Log with its tag and message; the top-level
 * log and getLog share one instance.
 */
package com.landaren.astrolabe.log

import android.util.Log

/**
 * The APM's log, on Android's log.
 */
class ApmLogger {
    fun d(tag: String, msg: String) = Log.d(tag, msg)

    fun i(tag: String, msg: String) = Log.i(tag, msg)

    fun w(tag: String, msg: String) = Log.w(tag, msg)

    fun e(tag: String, msg: String, tr: Throwable? = null) = Log.e(tag, msg, tr)
}

@JvmField
val log = ApmLogger()

fun getLog(): ApmLogger = log
