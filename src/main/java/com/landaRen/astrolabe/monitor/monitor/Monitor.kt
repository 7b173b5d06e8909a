/*
 * Posts the APM's own faults and facts as single-event JSON arrays to the upload url on a pool
 * thread, so callers never wait on the network.
 */
package com.landaren.astrolabe.monitor.monitor

import android.util.Log
import com.landaren.astrolabe.core.event.ApmHttp
import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.utils.ThreadPoolManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The APM's watch on itself: its own faults and facts go to the APM service as "APMMonitor" events.
 */
class Monitor private constructor() {
    companion object {
        private val instance = Monitor()

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Reserved keys are put after the params copy, so they win over same-named params; a null msg
     * or throwable leaves its key out.
     */
    fun monitor(tag: String, throwable: Throwable?, msg: String?, params: Map<String, String>) {
        monitor(HashMap(params).apply {
            put("report_tag", tag)
            msg?.let { put("error_msg", it) }
            throwable?.let { put("exception", Log.getStackTraceString(it)) }
        })
    }

    fun monitor(params: Map<String, String>) {
        // eventTime is whole epoch seconds as text; the post's result is not checked.
        val event = JSONObject().put("eventName", "APMMonitor").put("eventTime", (System.currentTimeMillis() / 1000).toString())
            .put("uploadContent", JSONObject(params))
        ThreadPoolManager.instance.addTask("apm_monitor") {
            ApmHttp.post(ApmServiceInfo().getUploadUrl(), JSONArray().put(event).toString().toByteArray())
        }
    }
}
