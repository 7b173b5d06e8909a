package com.landaren.astrolabe.memory_base.track

import com.landaren.astrolabe.monitor.monitor.Monitor

/** The memory plugin's own faults, to the APM's self-monitoring. */
object MemoryTrackManager {
    fun report(tag: String, t: Throwable) {
        Monitor.getInstance().monitor(tag, t, t.message, mapOf("plugin_name" to "MemoryPlugin"))
    }
}
