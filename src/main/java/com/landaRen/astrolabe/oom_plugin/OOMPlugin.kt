/*
 * A scheduled check on a private daemon thread compares the used Java heap with the app's memory
 * class limit and keeps one flag, near, so only a crossing into the top tenth sends an OOMEvent.
 * stop keeps that flag across restarts.
 */
package com.landaren.astrolabe.oom_plugin

import android.content.pm.ApplicationInfo
import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.utils.BaseUtils
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Java heap near its limit: samples the heap every [loopIntervalMs] and reports once when the used
 * heap reaches NEAR_LIMIT of the limit Android gives the app (its memory class, the large one for a
 * large-heap app), again only after it fell below. No heap dump is taken.
 */
class OOMPlugin(private val loopIntervalMs: Long) : BasePlugin<ACCBaseConfig>() {
    companion object {
        const val PLUGIN_ID = 1003
        const val PLUGIN_NAME = "OOMPlugin"
        const val NEAR_LIMIT = 0.9
    }

    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "apm-oom").apply { isDaemon = true } }
    private var task: ScheduledFuture<*>? = null
    /**
     * Whether the last sample was at or over the limit; only sample, on the executor thread, reads
     * and writes it.
     */
    private var near = false

    override fun getID() = PLUGIN_ID
    override fun getNAME() = PLUGIN_NAME
    override fun getVERSION() = "2.55.7"

    override fun init() {}

    @Synchronized
    override fun start() {
        if (task != null) return
        task = executor.scheduleWithFixedDelay({ sample() }, loopIntervalMs, loopIntervalMs, TimeUnit.MILLISECONDS)
    }

    private fun sample() {
        val runtime = Runtime.getRuntime()
        // Used heap is what the runtime has taken minus what it holds free, in bytes.
        val used = runtime.totalMemory() - runtime.freeMemory()
        // Before BaseUtils has an app there is no ActivityManager, so the sample is skipped and
        // near stays as it was.
        val activityManager = BaseUtils.getActivityManager() ?: return
        val largeHeap = (context?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_LARGE_HEAP != 0
        // memoryClass is in megabytes: 256 gives 268,435,456 bytes, and the trigger is
        // 241,591,910.4 bytes.
        val limit = (if (largeHeap) activityManager.largeMemoryClass else activityManager.memoryClass) * 1024L * 1024L
        val wasNear = near
        // A report needs near now and not before: sustained high use sends one event, and dropping
        // below re-arms it.
        near = used >= limit * NEAR_LIMIT
        if (near && !wasNear) OOMEvent(this, mapOf("JavaHeapUsed" to used, "JavaHeapLimit" to limit,
            "PageName" to (BaseUtils.getCurrentActivityName() ?: ""))).report()
    }

    @Synchronized
    override fun stop() {
        task?.cancel(false)
        task = null
    }

    override fun destroy() {
        stop()
        executor.shutdown()
    }

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    private class OOMEvent(plugin: OOMPlugin, private val data: Map<String, Any>) :
        BaseEvent(plugin, ApmServiceInfo(), BaseCallback.easyLogCallback) {
        override fun buildPluginData() = data
    }
}
