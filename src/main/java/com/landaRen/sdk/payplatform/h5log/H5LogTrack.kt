package com.landaren.sdk.payplatform.h5log

import com.landaren.combo.trace.H5LogProxy
import okhttp3.Interceptor

/** The pay platform's log entries, sent through the SDK's log service. */
object H5LogTrack {
    fun reportH5Log(data: MutableMap<String, Any>) {
        H5LogProxy.recordEvent(data)
    }

    /** Logs each cashier request's path, status and time. */
    fun getNetReportInterceptor(): Interceptor? = Interceptor { chain ->
        val start = System.currentTimeMillis()
        val request = chain.request()
        val response = chain.proceed(request)
        reportH5Log(mutableMapOf("pay_platform_stage" to "net_report", "stage_param" to
                "${request.url.encodedPath} ${response.code} ${System.currentTimeMillis() - start}ms"))
        response
    }
}
