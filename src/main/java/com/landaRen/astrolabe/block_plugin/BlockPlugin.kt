package com.landaren.astrolabe.block_plugin

import android.os.Handler
import android.os.Looper
import android.os.Process
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import org.json.JSONObject
import java.io.File
import kotlin.concurrent.thread

/**
 * Blocked threads: a watchdog posts a tick to the main looper every TICK_MS and reports a main
 * thread that ran none for BLOCK_THRESHOLD_MS once, with its stack; the game reports its own
 * threads' blocks through report. Native stacks (arm64 frame-pointer unwinding) need the APM's
 * native library, which this build has not.
 */
class BlockPlugin : BasePlugin<ACCBaseConfig>() {
    companion object {
        const val PLUGIN_ID = 1002
        const val PLUGIN_NAME = "BlockPlugin"
        const val BLOCK_THRESHOLD_MS = 3000L
        private const val TICK_MS = 500L
    }

    @Volatile private var lastTickNs = 0L
    @Volatile private var watchdog: Thread? = null

    override fun getID() = PLUGIN_ID
    override fun getNAME() = PLUGIN_NAME
    override fun getVERSION() = "2.55.7"

    override fun init() {}

    @Synchronized
    override fun start() {
        if (watchdog != null) return
        lastTickNs = System.nanoTime()
        watchdog = thread(isDaemon = true, name = "apm-block") { watch() }
    }

    private fun watch() {
        var reportedTick = 0L
        while (watchdog === Thread.currentThread()) {
            Handler(Looper.getMainLooper()).post { lastTickNs = System.nanoTime() }
            Thread.sleep(TICK_MS)
            val tick = lastTickNs
            val stalledMs = (System.nanoTime() - tick) / 1_000_000
            if (stalledMs >= BLOCK_THRESHOLD_MS && tick != reportedTick) {
                reportedTick = tick
                send("main_looper", Looper.getMainLooper().thread, Process.myPid(), 0, "main", stalledMs.toString(),
                    System.currentTimeMillis().toString(), Astrolabe.customData)
            }
        }
    }

    /**
     * A block the game saw on its thread [tid] (the system's thread id; the main thread's is the process id), sent at
     * once. Another thread is found by the 15 characters of its name, first or last, that the system keeps.
     */
    fun report(tid: Int, dumpThreadType: Int, tag: String, duration: String, timestamp: String, customData: Map<String, String>?) {
        val comm = runCatching { File("/proc/self/task/$tid/comm").readText().trim() }.getOrNull()
        val thread = if (tid == Process.myPid()) Looper.getMainLooper().thread
            else Thread.getAllStackTraces().keys.firstOrNull { comm == it.name.take(15) || comm == it.name.takeLast(15) }
        send("report", thread, tid, dumpThreadType, tag, duration, timestamp, customData)
    }

    private fun send(type: String, thread: Thread?, tid: Int, dumpThreadType: Int, tag: String, duration: String, timestamp: String,
                     customData: Map<String, String>?) {
        val data = mapOf<String, Any>("BlockType" to type, "ThreadId" to tid, "ThreadName" to (thread?.name ?: ""),
            "DumpThreadType" to dumpThreadType, "Tag" to tag, "Duration" to duration, "Timestamp" to timestamp,
            "StackTrace" to (thread?.stackTrace?.joinToString("\n") { "\tat $it" } ?: ""))
        BlockEvent(this, data, customData).report()
    }

    override fun stop() {
        watchdog = null
    }

    override fun destroy() = stop()

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    private class BlockEvent(plugin: BlockPlugin, private val data: Map<String, Any>, private val custom: Map<String, String>?) :
        BaseEvent(plugin, ApmServiceInfo(), BaseCallback.easyLogCallback) {
        override fun customData(): JSONObject? = custom?.let { JSONObject(it) }

        override fun buildPluginData() = data
    }
}
