/*
 * Builds one APM report from a plugin's data and uploads it. toJson wraps the plugin data, device,
 * app and plugin facts, and any custom data in uploadContent inside a fixed envelope. send posts
 * that as a one-element JSON array and tells the callback; report runs send on the thread pool.
 */
package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.ThreadPoolManager
import com.landaren.astrolabe.utils.getLocalTimestamp
import org.json.JSONArray
import org.json.JSONObject

/**
 * One APM report of a plugin: the APM envelope around the plugin's data, sent to the service.
 */
abstract class BaseEvent(
    private val plugin: IPlugin,
    private val serviceInfo: IServiceInfo,
    private val callback: BaseCallback
) {
    /**
     * Taken once at construction, so ReportId, msgId and the callback's id are the same value.
     */
    val reportId: String = Device.App.getReportId()

    open fun customData(): JSONObject? = null

    abstract fun buildPluginData(): Map<String, Any>

    fun toJson(): JSONObject {
        // One reading fills both timestamps, so they are always equal.
        val timestamp = getLocalTimestamp()
        val content = JSONObject().apply {
            put("ReportId", reportId)
            put("OccurTimestamp", timestamp)
            put("LocalTimestamp", timestamp)
            put("DeviceInfo", JSONObject(DeviceInfo().getDeviceInfo()))
            put("AppInfo", JSONObject(AppInfo().getAppInfo()))
            put("APMInfo", JSONObject().apply {
                put("SDKVersion", Astrolabe.getSdkVersion())
                put("PluginId", plugin.getID())
                put("PluginName", plugin.getNAME())
                put("PluginVersion", plugin.getVERSION())
            })
            put("PluginData", JSONObject(buildPluginData()))
            // Left out entirely when the subclass returns null.
            customData()?.let { put("CustomData", it) }
        }
        return JSONObject().apply {
            put("applicationId", 900007)
            put("applicationName", "apm")
            put("msgId", reportId)
            // Whole seconds since the epoch, as a string.
            put("eventTime", (System.currentTimeMillis() / 1000).toString())
            put("eventId", 100011)
            put("eventName", "APMReport")
            put("uploadContent", content)
        }
    }

    /** Sends the event on this thread; true when the service took it. */
    fun send(): Boolean {
        val ok = ApmHttp.post(serviceInfo.getUploadUrl(), JSONArray().put(toJson()).toString().toByteArray())
        // The callback is told of failures too, with the same report id.
        callback.onResult(ok, reportId)
        return ok
    }

    /** Sends the event in the background. */
    fun report() {
        ThreadPoolManager.instance.addTask("apm_event") { send() }
    }
}
