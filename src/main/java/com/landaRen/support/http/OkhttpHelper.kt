/*
 * client() builds the OkHttpClient on first use and caches it. addOkHttpClientsInterceptor adds to
 * the list and drops the cache, so the next client() rebuilds with every added interceptor in
 * order, ReportInterceptor last. Both methods are synchronized on the object.
 */
package com.landaRen.support.http

import com.landaren.combo.common.ReportInterceptor
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The SDK's one OkHttpClient. Its network alarms come from ReportInterceptor; interceptors added
 * later go before it.
 */
object OkhttpHelper {
    private val interceptors = mutableListOf<Interceptor>()
    private var client: OkHttpClient? = null

    @JvmStatic
    @Synchronized
    fun client(): OkHttpClient = client ?: OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .apply { interceptors.forEach { addInterceptor(it) } }
        .addInterceptor(ReportInterceptor())
        .build().also { client = it }

    @JvmStatic
    @Synchronized
    fun addOkHttpClientsInterceptor(interceptor: Interceptor) {
        interceptors.add(interceptor)
        // A client already handed out keeps its old interceptors; only later client() calls see
        // the new one.
        client = null
    }
}
