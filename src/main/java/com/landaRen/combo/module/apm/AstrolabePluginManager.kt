/*
 * Keeps one listener slot per APM plugin kind in this singleton. Callers register a listener for a
 * kind and then request plugins; typed settings are flattened into string-keyed maps and passed to
 * that listener's buildPlugin. Every build, start, report or crash call first checks its slot. If
 * no listener is registered, the call does nothing or returns null.
 */
package com.landaren.combo.module.apm

import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.combo.module.apm.params.CrashConfig
import com.landaren.combo.module.apm.params.LogbackPluginConfig

/**
 * 封装各个插件监听器，统一管理plugin接口的调用
 *
 */
object AstrolabePluginManager {
    /**
     * Each slot is null until its register method runs, and every register call overwrites it, so
     * only the latest listener is ever used.
     */
    private var crashPluginListener: ICrashPluginListener? = null
    private var gameLogPluginListener: IGameLogPluginListener? = null
    private var blockPluginListener: IBlockPluginListener? = null
    private var OOMPluginListener: IOOMPluginListener? = null
    private var logbackPluginListener: ILogbackPluginListener? = null

    fun registerLogbackPluginListener(listener: ILogbackPluginListener) {
        logbackPluginListener = listener
    }

    fun registerOOMPluginListener(listener: IOOMPluginListener) {
        OOMPluginListener = listener
    }

    fun registerBlockPluginListener(listener: IBlockPluginListener) {
        blockPluginListener = listener
    }

    fun registerCrashPluginListener(listener: ICrashPluginListener) {
        crashPluginListener = listener
    }

    fun registerGameLogPluginListener(listener: IGameLogPluginListener) {
        gameLogPluginListener = listener
    }

    fun buildCrashPlugin(
        enableANR: Boolean? = false,
        crashConfig: CrashConfig?
    ): BasePlugin<*>? {
        // Without a crash listener, no map is built and null is returned; a null enableANR is
        // still treated as false below.
        crashPluginListener ?: let { return null }
        // With a config, each missing field gets a fixed default: 1 upload thread, mem size 10, 3
        // retries, a 15L chunk timeout, attachment upload off, chunk size 2, and empty uuid and
        // path. Without a config, only enableANR is sent, so buildCrashPlugin(null, null) passes
        // {enableANR=false}.
        val params: Map<String, Any> = if (crashConfig != null) {
            mapOf(
                "enableANR" to (enableANR ?: false),
                "uuid" to (crashConfig.uuid ?: ""),
                "attachmentPath" to (crashConfig.attachment_path ?: ""),
                "maxLargeFileUploadThreadCount" to (
                    crashConfig.max_large_file_upload_thread_count
                        ?: 1
                    ),
                "maxLargeFileUploadMemSize" to (
                    crashConfig.max_large_file_upload_mem_size
                        ?: 10
                    ),
                "maxRetryCount" to (crashConfig.max_retry_count ?: 3),
                "maxLargeFileChunkTimeout" to (
                    crashConfig.max_large_file_chunk_timeout
                        ?: 15L
                    ),
                "enableAttachmentUpload" to (
                    crashConfig.enable_attachment_upload
                        ?: false
                    ),
                "chunkSize" to (crashConfig.chunk_size ?: 2)
            )
        } else {
            mapOf(
                "enableANR" to (enableANR ?: false)
            )
        }
        // The listener's own result is returned unchanged, so null can also come from the listener
        // itself.
        return crashPluginListener?.buildPlugin(params)
    }

    fun buildGameLogPlugin(): BasePlugin<*>? {
        return gameLogPluginListener?.buildPlugin()
    }

    /**
     * enableArm64Fp is always sent and defaults to true, while monitorType is added only when
     * non-null, so buildBlockPlugin(monitorType = null) sends just {enableArm64Fp=true}.
     */
    fun buildBlockPlugin(enableArm64Fp: Boolean = true, monitorType: String?): BasePlugin<*>? {
        blockPluginListener ?: return null
        val params = mutableMapOf<String, Any>()
        params["enableArm64Fp"] = enableArm64Fp
        monitorType?.let { params["monitorType"] = it }
        return blockPluginListener?.buildPlugin(params)
    }

    fun buildOOMPlugin(loopInterval: Long?): BasePlugin<*>? {
        OOMPluginListener ?: return null
        val params = mutableMapOf<String, Any>()
        // loopInterval is only passed on when set
        loopInterval?.let { params["loopInterval"] = it }
        return OOMPluginListener?.buildPlugin(params)
    }

    /**
     * All six config fields are copied without defaults; when no logback listener is registered,
     * null is returned before any field is read.
     */
    fun buildLogbackPlugin(config: LogbackPluginConfig): BasePlugin<*>? {
        logbackPluginListener ?: return null
        val params = mutableMapOf<String, Any>()
        params["enableRetrieve"] = config.enable_retrieve
        params["publicToken"] = config.public_token
        params["logLevel"] = config.log_level
        params["singleFileMaxSize"] = config.single_file_max_size
        params["expiredDays"] = config.expired_days
        params["maxCacheSize"] = config.max_cache_size
        return logbackPluginListener?.buildPlugin(params)
    }

    /**
     * Starts listeners in a fixed order, crash first and logback last, skipping empty slots.
     */
    fun start() {
        crashPluginListener?.start()
        gameLogPluginListener?.start()
        blockPluginListener?.start()
        OOMPluginListener?.start()
        logbackPluginListener?.start()
    }

    /**
     * A null key drops the call entirely, while a null value is sent as an empty string.
     */
    fun setCustomData(key: String?, value: String?) {
        crashPluginListener ?: return
        crashPluginListener?.setCustomData(key ?: return, value ?: "")
    }

    fun deleteUnsentReports() {
        crashPluginListener ?: return
        crashPluginListener?.deleteUnsentReports()
    }

    fun gamelogReport(
        logType: String,
        stackTrace: String,
        title: String,
        isHighPriority: Boolean,
        customData: Map<String, String>?
    ) {
        // All arguments, including a null customData, are forwarded unchanged.
        gameLogPluginListener ?: return
        gameLogPluginListener?.report(logType, stackTrace, title, isHighPriority, customData)
    }

    fun blockReport(
        tid: Int,
        dumpThreadType: Int,
        tag: String,
        duration: String,
        timestamp: String,
        customData: Map<String, String>?
    ) {
        blockPluginListener ?: return
        blockPluginListener?.report(tid, dumpThreadType, tag, duration, timestamp, customData)
    }
}
