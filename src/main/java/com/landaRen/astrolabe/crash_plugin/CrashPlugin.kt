/*
 * Records Java crashes to files and uploads them on the next start. init copies the attachment
 * settings into AttachmentFileConfig, reads and deletes the crash marker, and merges native
 * pending records. start then installs the handler once per process and queues uploadDumps on the
 * thread pool. Dumps live under filesDir/astrolabe/crash as java_<millis>.json and are sent oldest
 * first; a failed send stops the run and leaves the rest for the next start.
 */
package com.landaren.astrolabe.crash_plugin

import android.content.Context
import android.util.Log
import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentFileConfig
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentFileLocalRecordTool
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentUploadManager
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.ThreadPoolManager
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Java crashes: the default uncaught-exception handler writes each crash (stack, thread, custom
 * data) as a dump in the crash folder and marks the launch as crashed, then hands the crash on.
 * At the next start the dumps are sent to the APM service, then their attachments. Native
 * crashes need the APM's native library, which this build has not: they are not caught.
 */
class CrashPlugin(private val config: CrashConfig) : BasePlugin<ACCBaseConfig>() {
    companion object {
        const val PLUGIN_ID = 1001
        const val PLUGIN_NAME = "CrashPlugin"
        private const val TAG = "CrashPlugin"
        private const val CRASH_MARKER = "last_launch_crashed"
        private const val DUMP_PREFIX = "java_"
    }

    override fun getID() = PLUGIN_ID
    override fun getNAME() = PLUGIN_NAME
    override fun getVERSION() = "2.55.7"

    val pluginContext: Context? get() = context

    private val customData = ConcurrentHashMap<String, String>()
    private var lastLaunchCrashed = false
    private var handlerInstalled = false
    private var started = false

    /**
     * Null until the context is set; mkdirs runs on each call, so the folder exists before any
     * write.
     */
    private fun crashDir(): File? = context?.let { File(it.filesDir, "astrolabe/crash").apply { mkdirs() } }

    /**
     * Only prefixed files count, so the marker is skipped; sorting by name gives write order while
     * the millisecond stamps have the same number of digits.
     */
    private fun pendingDumps(): List<File> =
        crashDir()?.listFiles { f -> f.name.startsWith(DUMP_PREFIX) }?.sortedBy { it.name } ?: emptyList()

    /** Reads (and clears) what the last launch left: its crash mark and the native side's pending records. */
    override fun init() {
        // Clears the guard, so start does its work again after each init.
        started = false
        AttachmentFileConfig.enableAttachmentUpload = config.enableAttachmentUpload ?: false
        AttachmentFileConfig.uuid = config.uuid
        AttachmentFileConfig.attachmentPath = config.attachmentPath
        // Unset limits leave AttachmentFileConfig's current values untouched.
        config.maxLargeFileUploadThreadCount?.let { AttachmentFileConfig.maxLargeFileUploadThreadCount = it }
        config.maxLargeFileUploadMemSize?.let { AttachmentFileConfig.maxLargeFileUploadMemSize = it }
        config.maxLargeFileChunkTimeout?.let { AttachmentFileConfig.maxLargeFileChunkTimeout = it }
        config.maxRetryCount?.let { AttachmentFileConfig.maxRetryCount = it }
        config.chunkSize?.let { AttachmentFileConfig.preferredChunkSize = it }
        // Without a context nothing of the last launch is read, and lastLaunchCrashed keeps its
        // value, false at first.
        val dir = crashDir() ?: return
        val marker = File(dir, CRASH_MARKER)
        lastLaunchCrashed = marker.exists()
        // Deleted right after reading, so the mark only tells of the launch just before this one.
        marker.delete()
        AttachmentFileLocalRecordTool.mergeNativePendingCrashRecords(context, dir.path)
        if (config.enableNativeCrashHandler || config.enableAnrHandler) {
            log.w(TAG, "native crash and ANR handling need the native library, which is not here")
        }
    }

    /** Once a launch (each init): Astrolabe.init starts every plugin, and the combo listener starts it again. */
    @Synchronized
    override fun start() {
        // With the method synchronized, a second call before the next init returns here.
        if (started) return
        started = true
        // handlerInstalled is never reset, so a later init and start do not wrap the handler
        // around itself.
        if (config.enableJavaCrashHandler && !handlerInstalled) {
            handlerInstalled = true
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                record(thread, throwable)
                // The crash goes on to the handler that was there before; when there was none,
                // nothing more happens here.
                previous?.uncaughtException(thread, throwable)
            }
        }
        if (config.enableReport) ThreadPoolManager.instance.addTask(TAG) { uploadDumps() }
    }

    private fun record(thread: Thread, throwable: Throwable) {
        try {
            val dir = crashDir() ?: return
            val stack = Log.getStackTraceString(throwable)
            val dump = File(dir, "$DUMP_PREFIX${System.currentTimeMillis()}.json")
            dump.writeText(JSONObject().apply {
                put("CrashType", "java")
                put("CrashTime", System.currentTimeMillis())
                put("ThreadName", thread.name)
                put("Message", throwable.message ?: "")
                put("StackTrace", stack)
                // Copied into a HashMap, so the JSON is built from one snapshot while other
                // threads may still set values.
                put("CustomData", JSONObject(HashMap(customData) as Map<*, *>))
            }.toString())
            // Created after the dump is written, so the mark shows a crash that left a dump.
            File(dir, CRASH_MARKER).createNewFile()
            AttachmentUploadManager.saveCrashRecord(context, dump.path, AttachmentFileConfig.uuid)
            config.crashCallBack?.onCrash("java", stack)
        } catch (e: Throwable) {
            log.e(TAG, "recording the crash failed", e)
        }
    }

    private fun uploadDumps() {
        for (dump in pendingDumps()) {
            // An unreadable dump is deleted and skipped, so it cannot hold back the ones after it.
            val event = try {
                CrashEvent(this, JSONObject(dump.readText()))
            } catch (e: Exception) {
                log.e(TAG, "unreadable dump ${dump.name}", e)
                dump.delete()
                continue
            }
            // A failed send keeps this dump and the rest for the next start and skips the
            // attachment trigger.
            if (!event.send()) return
            CrashTrackManager.instance.reportDeviceIdMappingWithFileSize(dump.path, event.reportId)
            AttachmentUploadManager.onDumpUploadSuccess(this, dump.path)
            // Deleted only after the id mapping and the attachment manager have been given its
            // path.
            dump.delete()
        }
        AttachmentUploadManager.tryTriggerAttachmentUpload(this)
    }

    fun setCustomData(key: String, value: String) {
        customData[key] = value
    }

    /**
     * Removes every pending dump, then passes the removed paths to the attachment manager.
     */
    fun deleteUnsentReports() {
        val dumps = pendingDumps()
        dumps.forEach { it.delete() }
        AttachmentUploadManager.onDumpFilesDeleted(this, dumps.map { it.path })
    }

    /**
     * Reflects the marker only after init has read it; false before that.
     */
    fun isLastLaunchCrashed() = lastLaunchCrashed

    override fun stop() {}

    override fun destroy() {}

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    /** One recorded crash as an APM report. */
    private class CrashEvent(plugin: CrashPlugin, private val dump: JSONObject) :
        BaseEvent(plugin, ApmServiceInfo(), BaseCallback.easyLogCallback) {
        /**
         * An empty custom-data object yields null here, so the report carries no CustomData.
         */
        override fun customData(): JSONObject? = dump.optJSONObject("CustomData")?.takeIf { it.length() > 0 }

        /**
         * A field missing from the dump becomes an empty string, so a dump without Message reports
         * Message as "".
         */
        override fun buildPluginData(): Map<String, Any> =
            listOf("CrashType", "CrashTime", "ThreadName", "Message", "StackTrace").associateWith { dump.opt(it) ?: "" }
    }
}
