package com.landaren.sdk.payplatform.utils

import com.landaRen.support.utils.LogUtils

/** The pay platform's log, tagged so its lines stand apart. */
object LasionLog {
    private const val TAG = "[lasion] "

    fun v(msg: String) = LogUtils.v(TAG + msg)
    fun d(msg: String) = LogUtils.d(TAG + msg)
    fun i(msg: String) = LogUtils.i(TAG + msg)
    fun w(msg: String) = LogUtils.w(TAG + msg)
    fun w(msg: String, tr: Throwable) = LogUtils.w(TAG + msg + " " + tr)
    fun e(msg: String) = LogUtils.e(TAG + msg)
}
