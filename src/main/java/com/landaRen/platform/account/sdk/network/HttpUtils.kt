package com.landaren.platform.account.sdk.network

import com.landaRen.support.http.OkhttpHelper
import com.landaren.platform.account.sdk.utils.PorteLogUtils
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URI

object HttpUtils {
    /**
     * A Retrofit service on baseUrl, or null when it can't be made (a malformed url). The setting
     * combo.server (a system property) points every base url at another scheme and host.
     */
    fun <T> create(service: Class<T>, baseUrl: String): T? {
        return try {
            Retrofit.Builder()
                .baseUrl(pointed(baseUrl))
                .client(OkhttpHelper.client())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(service)
        } catch (e: Exception) {
            PorteLogUtils.w("create service failed: $baseUrl", e)
            null
        }
    }

    private fun pointed(url: String): String {
        val server = System.getProperty("combo.server")
        if (server.isNullOrEmpty()) return url
        val authority = URI.create(url).rawAuthority ?: return url
        return server.trimEnd('/') + url.substring(url.indexOf(authority) + authority.length)
    }
}
