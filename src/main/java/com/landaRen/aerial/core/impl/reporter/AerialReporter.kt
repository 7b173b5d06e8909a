/*
 * Reports asked for before init succeeds wait in pending. They go out after the launch report, on
 * a single scheduled thread, so sends run one at a time and in order. init must set uploadUrl
 * first, because send returns without sending while it is null. ready, disabled and pending are
 * guarded by the instance lock. SDK_INIT_FAILED or disable drops the waiting reports and turns
 * later ones into no-ops.
 */
package com.landaren.aerial.core.impl.reporter

import android.content.Context
import com.landaren.aerial.core.api.IAerialEventListener
import com.landaren.aerial.core.bean.AerialEvent
import com.landaren.aerial.core.impl.collect.AerialParamCenter
import com.landaren.aerial.core.network.NetworkService
import com.landaren.aerial.core.utils.Environment
import com.landaren.aerial.core.utils.LogUtil
import com.landaRen.support.http.OkhttpHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Sends the reports: once the SDK is up, a launch report after delayTime seconds, then every
 * report the host asks for (those asked for earlier wait until then). Each carries the collected
 * parameters and the host's extras, and goes to the environment's upload url.
 */
internal class AerialReporter(private val paramCenter: AerialParamCenter) : IAerialEventListener {
    /**
     * A single thread, so the launch report, the released reports and later ones are posted in the
     * order they are queued.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val pending = mutableListOf<Map<String, String>>()
    private var uploadUrl: String? = null
    private var delayTime = 0
    private var launchTraceId: String? = null
    private var ready = false
    private var disabled = false

    fun init(context: Context, area: String, env: String, delayTime: Int, launchTraceId: String?) {
        uploadUrl = NetworkService.resolve(Environment.getEnvironment(env, area).uploadUrl)
        this.delayTime = delayTime
        this.launchTraceId = launchTraceId
    }

    override fun onReceiveEvent(event: AerialEvent, msg: String) {
        when (event) {
            // Example: with delayTime 3, SDK_INIT_SUCCESS at t=0 sends the launch report at about
            // t=3, followed by the pending reports in the order they were asked for. A doReport at
            // t=1 still waits in pending.
            AerialEvent.SDK_INIT_SUCCESS -> executor.schedule({
                // ready is set and pending drained under the same lock doReport takes, so a report
                // can't be added to pending after it is emptied and then be lost.
                val waiting = synchronized(this) {
                    ready = true
                    pending.toList().also { pending.clear() }
                }
                send("launch", emptyMap())
                waiting.forEach { send("custom", it) }
            }, delayTime.toLong(), TimeUnit.SECONDS)
            AerialEvent.SDK_INIT_FAILED -> disable()
            else -> {}
        }
    }

    fun doReport(map: Map<String, String>) {
        synchronized(this) {
            // Once disabled, no report is queued or sent.
            if (disabled) return
            if (!ready) {
                pending.add(map)
                return
            }
        }
        // The network call runs outside the lock, on the executor thread.
        executor.execute { send("custom", map) }
    }

    fun disable() {
        synchronized(this) {
            disabled = true
            pending.clear()
        }
    }

    private fun send(type: String, extras: Map<String, String>) {
        val url = uploadUrl ?: return
        // Checked again here, so reports already queued on the executor are dropped once disable
        // has run.
        if (disabled) return
        val body = JSONObject()
            .put("app_id", paramCenter.appId)
            .put("area", paramCenter.area)
            .put("report_id", UUID.randomUUID().toString())
            .put("launch_trace_id", launchTraceId ?: "")
            .put("type", type)
            .put("time", System.currentTimeMillis())
            .put("params", JSONObject(paramCenter.params()))
            .put("extras", JSONObject(extras))
        try {
            val request = Request.Builder().url(url)
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            // use closes the response; only the status code is logged and the body is not read.
            OkhttpHelper.client().newCall(request).execute().use {
                LogUtil.d("report $type: ${it.code}")
            }
        } catch (e: Exception) {
            // A failure is only logged; the report is not retried.
            LogUtil.e("report $type failed: ${e.message}")
        }
    }
}
