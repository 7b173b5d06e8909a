/*
 * Start schedules sample on a private daemon thread; each sample is folded into the period's
 * running figures, and each samplesPerReport-th sample sends one MemoryEvent and opens a new
 * period. stop only cancels the schedule, while destroy also shuts the executor down.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.memory_base.data.MemoryInfo
import com.landaren.astrolabe.memory_base.data.TimeMemoryInfo
import com.landaren.astrolabe.memory_base.utils.MemoryUtils
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * build always gives a 60-second interval and 5 samples per report, so a report about every five
 * minutes.
 */
class MemoryConfig private constructor(val sampleIntervalSeconds: Long, val samplesPerReport: Int) {
    class Builder {
        fun build() = MemoryConfig(60, 5)
    }
}

/**
 * Samples the process's memory every sampleIntervalSeconds and reports the last sample with the
 * period's running figures every samplesPerReport samples.
 */
class MemoryPlugin(private val config: MemoryConfig) : BasePlugin<ACCBaseConfig>() {
    /**
     * All sampling runs on this one thread, so period and samples are only touched here.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "apm-memory").apply { isDaemon = true } }
    private var task: ScheduledFuture<*>? = null
    private var period = TimeMemoryInfo()
    private var samples = 0

    override fun getID() = 1008
    override fun getNAME() = "MemoryPlugin"
    override fun getVERSION() = "2.55.7"

    override fun init() {}

    @Synchronized
    override fun start() {
        if (task != null) return
        // The next sample starts an interval after the previous one ends; the first comes one
        // interval after start.
        task = executor.scheduleWithFixedDelay({ sample() }, config.sampleIntervalSeconds, config.sampleIntervalSeconds, TimeUnit.SECONDS)
    }

    private fun sample() {
        val info = MemoryUtils.getMemoryTotalInfo()
        MemoryUtils.aggregateTimingMemory(period, info)
        // Pre-increment: with 5 per report, samples 1 to 4 only aggregate and the fifth reports.
        if (++samples < config.samplesPerReport) return
        MemoryEvent(this, info, period).report()
        // A new object, not a reset, since the sent event keeps the old one.
        period = TimeMemoryInfo()
        samples = 0
    }

    @Synchronized
    override fun stop() {
        // A running sample may finish; period and samples are kept, so a restart continues the
        // count.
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

    private class MemoryEvent(plugin: MemoryPlugin, private val info: MemoryInfo, private val period: TimeMemoryInfo) :
        BaseEvent(plugin, ApmServiceInfo(), BaseCallback.easyLogCallback) {
        /**
         * Missing nested infos go as 0, false or an empty page; the free heaps and virtual memory
         * are not sent.
         */
        override fun buildPluginData(): Map<String, Any> = mapOf(
            "PageName" to (info.pageName ?: ""),
            "JavaHeapUsed" to info.javaHeapUsed,
            "JavaHeapMax" to info.javaHeapMax,
            "NativeHeapUsed" to info.nativeHeapUsed,
            "TotalPss" to (info.debugMemoryInfo?.totalPss ?: 0L),
            "GraphicsPss" to (info.debugMemoryInfo?.graphicsPss ?: 0L),
            "AvailableMemory" to (info.deviceMemoryInfo?.availableMemory ?: 0L),
            "IsLowMemory" to (info.deviceMemoryInfo?.isLowMemory ?: false),
            "JavaHeapAvgUsed" to period.javaHeapAvgUsed,
            "JavaHeapMaxUsed" to period.javaHeapMaxUsed,
            "JavaHeapMinUsed" to period.javaHeapMinUsed,
            "PssAvgUsed" to period.pssAvgUsed,
            "PssMaxUsed" to period.pssMaxUsed,
            "PssMinUsed" to period.pssMinUsed,
            "FdNum" to period.fdNum,
            "ThreadNum" to period.threadNum,
            "JavaThreadNum" to period.javaThreadNum
        )
    }
}
