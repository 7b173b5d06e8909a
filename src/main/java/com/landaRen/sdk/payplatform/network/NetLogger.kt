/*
 * Sends OkHttp's HTTP logging lines to the pay platform's log at verbose level.
 */
package com.landaren.sdk.payplatform.network

import com.landaren.sdk.payplatform.utils.LasionLog
import okhttp3.logging.HttpLoggingInterceptor

internal class NetLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        LasionLog.v(message)
    }
}
