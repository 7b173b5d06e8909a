/*
 * Builds the crash-reporting plugin from a parameter map and keeps the latest instance so that
 * start, custom data and report deletion can reach it. Java and native crash handlers and
 * reporting are always switched on, and the other settings come from the map. Each buildPlugin
 * call replaces the stored plugin. The other methods do nothing until a plugin has been built.
 */
package com.landaren.combo.apm.crash

import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.crash_plugin.CrashConfig
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.combo.module.apm.ICrashPluginListener

object CrashPluginImpl: ICrashPluginListener {

    /**
     * Stays null until buildPlugin runs; every later build overwrites it.
     */
    private var crashPlugin: CrashPlugin? = null

    override fun buildPlugin(param: Map<String, Any>): BasePlugin<*> {
        val builder = CrashConfig.Builder().apply {
            setEnableJavaCrashHandler(true)
            setEnableNativeCrashHandler(true)
            setEnableReport(true)
            // A missing or non-Boolean value disables ANR handling. The other keys pass null when
            // absent or of another type; the chunk timeout is any number.
            setEnableAnrHandler(param["enableANR"] as? Boolean ?: false)
            setEnableAttachmentUpload(param["enableAttachmentUpload"] as? Boolean)
            setUuid(param["uuid"] as? String)
            setAttachmentPath(param["attachmentPath"] as? String)
            setMaxRetryCount(param["maxRetryCount"] as? Int)
            setMaxLargeFileUploadThreadCount(param["maxLargeFileUploadThreadCount"] as? Int)
            setMaxLargeFileUploadMemSize(param["maxLargeFileUploadMemSize"] as? Int)
            // A Long 30000 or a Double 30.7 gives 30000 or 30 here, but a Long 1024 passed as
            // chunkSize becomes null because that key needs exactly an Int.
            setMaxLargeFileChunkTimeout((param["maxLargeFileChunkTimeout"] as? Number)?.toInt())
            setChunkSize(param["chunkSize"] as? Int)
            setCrashCallBack(CrashCallbackImpl())
        }
        crashPlugin = CrashPlugin(builder.build())
        return crashPlugin!!
    }


    /**
     * Returns silently when no plugin has been built yet.
     */
    override fun start() {
        (crashPlugin ?: return).start()
    }

    override fun setCustomData(key: String, value: String) {
        (crashPlugin ?: return).setCustomData(key, value)
    }

    override fun deleteUnsentReports() {
        (crashPlugin ?: return).deleteUnsentReports()
    }
}
