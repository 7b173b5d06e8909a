/*
 * Builds and caches one Retrofit instance for the SDK's API interfaces, pointed at the domain of
 * LasionConfig.currentNativeInnerEnv. On every call, startRequest compares that domain with the
 * cached base URL and rebuilds the instance when the environment has changed, so returned services
 * are bound to the current host. getNetExceptionType maps a failed request to a numeric category
 * code.
 */
package com.landaren.sdk.payplatform.network

import com.landaren.sdk.payplatform.LasionConfig
import com.landaren.sdk.payplatform.h5log.H5LogTrack
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络请求
 */
internal object NetRequest {

    /**
     * 当前的retrofit实例
     */
    private var retrofit: Retrofit = configRetrofit(baseUrl = LasionConfig.currentNativeInnerEnv.domain)

    /**
     * 创建新的retrofit
     */
    private fun configRetrofit(baseUrl: String): Retrofit {
        // Logs full request and response bodies through NetLogger.
        val logInterceptor = HttpLoggingInterceptor(NetLogger()).apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        val okHttpBuilder = OkHttpClient.Builder()
            .addInterceptor(logInterceptor)
                // connect 超时 先定 8秒
            .connectTimeout(8, TimeUnit.SECONDS)

        // The reporting interceptor is optional; when H5LogTrack returns null, only the logger is
        // installed.
        H5LogTrack.getNetReportInterceptor()?.let { netReportInterceptor ->
            okHttpBuilder.addInterceptor(netReportInterceptor)
        }

        return Retrofit.Builder().baseUrl(baseUrl)
            .client(okHttpBuilder.build())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    /**
     * 开始请求
     * 内部自动管理 baseUrl
     */
    fun <T> startRequest(clazz: Class<T>): T {
        if (LasionConfig.currentNativeInnerEnv.domain.toHttpUrlOrNull().toString() != retrofit.baseUrl().toString()) {
            retrofit = retrofit.newBuilder().baseUrl(LasionConfig.currentNativeInnerEnv.domain).build()
        }
        return retrofit.create(clazz)
    }

    /**
     * 获取网络异常类型
     */
    fun getNetExceptionType(e: Throwable): Int {
        // Order matters: SocketTimeoutException is a subclass of IOException, so it must be tested
        // first or timeouts would come back as 6300. HttpException covers responses with a non-2xx
        // status.
        return when (e) {
            is HttpException -> 6100
            is SocketTimeoutException -> 6200
            is IOException -> 6300
            else -> 6400
        }
    }
}
