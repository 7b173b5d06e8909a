package com.landaren.combo.trace

import com.landaRen.support.http.OkhttpHelper
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.torvinor.framework.utils.ComboLog
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * The SDK's log service: events and alarms are posted, one JSON object each, to url id logReport
 * from a background thread.
 */
object H5LogProxy {
    private val executor = Executors.newSingleThreadExecutor()

    fun recordEvent(data: Map<String, Any?>) {
        send("event", data)
    }

    fun alarm(code: Int, msg: String, data: Map<String, Any?>) {
        send("alarm", data + mapOf("code" to code, "message" to msg))
    }

    private fun send(type: String, data: Map<String, Any?>) {
        executor.execute {
            try {
                val body = JSONObject(data).put("log_type", type).put("game_biz", SDKInfo.gameBiz())
                    .put("channel_id", SDKInfo.getChannelId()).put("client_type", SDKInfo.getClientType())
                    .put("time", System.currentTimeMillis())
                // skip_report: a failed log post raises no network alarm of its own
                val request = Request.Builder().url(ConfigCenter.currentConfig().url("logReport")).header("skip_report", "true")
                    .post(body.toString().toRequestBody("application/json".toMediaType())).build()
                OkhttpHelper.client().newCall(request).execute().close()
            } catch (e: Exception) {
                ComboLog.w("log report failed: $type $data", e)
            }
        }
    }
}
