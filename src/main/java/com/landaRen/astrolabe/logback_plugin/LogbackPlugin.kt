package com.landaren.astrolabe.logback_plugin

import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.log.log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The SDK's own log kept on the device: each line of Android log priority [logLevel] or above that
 * is handed to write goes to files under files/astrolabe/logback, a new file once one holds
 * [singleFileMaxSize] bytes; files older than [expiredDays] days and the oldest beyond
 * [maxCacheSize] bytes in all are deleted (a limit of 0 is none; a longer line is cut to fit a file). Sending the files back on the
 * APM service's request is not done here.
 */
class LogbackPlugin(
    private val logLevel: Int,
    private val singleFileMaxSize: Long,
    private val expiredDays: Int,
    private val maxCacheSize: Long
) : BasePlugin<ACCBaseConfig>() {
    companion object {
        const val PLUGIN_ID = 1004
        const val PLUGIN_NAME = "LogbackPlugin"
        private const val LEVELS = "VDIWEA"
    }

    private var file: File? = null
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun getID() = PLUGIN_ID
    override fun getNAME() = PLUGIN_NAME
    override fun getVERSION() = "2.55.7"

    private fun dir(): File? = context?.let { File(it.filesDir, "astrolabe/logback").apply { mkdirs() } }

    override fun init() {}

    @Synchronized
    override fun start() {
        dir()?.let { clean(it) }
    }

    /** Keeps one log line of Android log [priority] (Log.VERBOSE..Log.ASSERT). */
    @Synchronized
    fun write(priority: Int, line: String) {
        if (priority < logLevel) return
        try {
            var bytes = "${time.format(Date())} ${LEVELS.getOrElse(priority - 2) { '?' }} $line\n".toByteArray()
            if (singleFileMaxSize > 0 && bytes.size > singleFileMaxSize) bytes = bytes.copyOf(singleFileMaxSize.toInt() - 1) + '\n'.code.toByte()
            var current = file
            if (current == null || !current.exists() || (singleFileMaxSize > 0 && current.length() > 0 && current.length() + bytes.size > singleFileMaxSize)) {
                val dir = dir() ?: return
                var name = System.currentTimeMillis()
                while (File(dir, "$name.log").exists()) name++
                current = File(dir, "$name.log")
                file = current
                clean(dir)
            }
            current.appendBytes(bytes)
        } catch (e: Exception) {
            log.w("LogbackPlugin", "write failed: ${e.message}")
        }
    }

    /** Drops the expired files, then the oldest until the others and a full current file fit maxCacheSize. */
    private fun clean(dir: File) {
        val expiry = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(expiredDays.toLong())
        val files = dir.listFiles()?.filter { it != file }?.sortedBy { it.name }?.toMutableList() ?: return
        if (expiredDays > 0) files.removeAll { it.lastModified() < expiry && it.delete() }
        if (maxCacheSize <= 0) return
        var total = files.sumOf { it.length() } + singleFileMaxSize
        for (f in files) {
            if (total <= maxCacheSize) break
            total -= f.length()
            f.delete()
        }
    }

    override fun stop() {}

    override fun destroy() {}

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }
}
