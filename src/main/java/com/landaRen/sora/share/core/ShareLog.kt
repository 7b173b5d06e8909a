/*
 * Wraps android.util.Log for sharing code, and the volatile verbose switch decides how much of a
 * Throwable or Intent is logged; when it is off, only class names and a short Intent summary are
 * written.
 */
package com.landaren.sora.share.core

import android.content.Intent
import android.util.Log
import kotlin.jvm.JvmStatic

object ShareLog {
    @Volatile
    @JvmStatic
    var verbose: Boolean = false

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    @JvmStatic
    fun w(tag: String, msg: String, error: Throwable) {
        if (verbose) {
            Log.w(tag, msg, error)
        } else {
            // Without verbose, the stack trace is dropped and only the type chain from safeType is
            // appended.
            Log.w(tag, "$msg, ${safeType(error)}")
        }
    }

    @JvmStatic
    fun safeType(error: Throwable?): String {
        if (error == null) return "null"
        // Reports one level of cause only, as "Outer <- Inner".
        val cause = error.cause
        return if (cause != null) {
            "${error.javaClass.name} <- ${cause.javaClass.name}"
        } else {
            error.javaClass.name
        }
    }

    @JvmStatic
    fun intentDesc(intent: Intent?): String {
        if (intent == null) return "null"
        if (verbose) {
            return intent.toString()
        }
        // Logs only whether data is set, never the data URI itself.
        return "action=${intent.action}, type=${intent.type}, pkg=${intent.`package`}, " +
            "cmp=${intent.component?.className}, hasData=${intent.data != null}"
    }
}
