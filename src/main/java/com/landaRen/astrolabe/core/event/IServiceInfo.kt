package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.log.log
import com.landaren.combo.config.ConfigCenter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Where an APM service takes its reports.
 */
interface IServiceInfo {
    fun getUploadUrl(): String

    companion object {
        /** The APM server of the area (url id apmServer of the SDK's configuration), ending in "/". */
        fun switchEnv(area: String): String {
            val current = ConfigCenter.currentConfig()
            val config = if (current.area == area) current else ConfigCenter.configurations().firstOrNull { it.area == area } ?: current
            return config.url("apmServer")
        }
    }
}

/** The APM event upload. */
class ApmServiceInfo : IServiceInfo {
    override fun getUploadUrl() = IServiceInfo.switchEnv(Astrolabe.getInternalArea().value) + "apm/dataUpload"
}

/** Posts to the APM server; an answer is taken when it is HTTP 2xx with retcode 0. */
internal object ApmHttp {
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    }

    fun post(url: String, body: ByteArray, contentType: String = "application/json"): Boolean =
        try {
            val request = Request.Builder().url(url).post(body.toRequestBody(contentType.toMediaType())).build()
            client.newCall(request).execute().use {
                it.isSuccessful && JSONObject(it.body?.string() ?: "").optInt("retcode", -1) == 0
            }
        } catch (e: Exception) {
            log.w("ApmHttp", "post $url failed: ${e.message}")
            false
        }
}
