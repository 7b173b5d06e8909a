/*
 * Settings for the crash plugin, built through Builder: each setter stores one value and returns
 * the builder so calls chain, and build copies them into read-only fields. The Java handler and
 * reporting are on by default, while native and ANR handling are off. The attachment and upload
 * limits default to null, which CrashPlugin.init reads as keeping AttachmentFileConfig's own
 * values, and attachment upload as off.
 */
package com.landaren.astrolabe.crash_plugin

/** Told of each crash the plugin records, before the process goes on to die. */
interface ICrashCallback {
    /**
     * Called inside the uncaught-exception handler after the dump and marker are written, with
     * type "java" and the stack text, before the earlier handler gets the crash.
     */
    fun onCrash(crashType: String, stackTrace: String)
}

/**
 * The constructor is private, so build is the only way to get a CrashConfig.
 */
class CrashConfig private constructor(builder: Builder) {
    val enableJavaCrashHandler = builder.enableJavaCrashHandler
    val enableNativeCrashHandler = builder.enableNativeCrashHandler
    val enableReport = builder.enableReport
    val enableAnrHandler = builder.enableAnrHandler
    val enableAttachmentUpload = builder.enableAttachmentUpload
    val uuid = builder.uuid
    val attachmentPath = builder.attachmentPath
    val maxRetryCount = builder.maxRetryCount
    val maxLargeFileUploadThreadCount = builder.maxLargeFileUploadThreadCount
    val maxLargeFileUploadMemSize = builder.maxLargeFileUploadMemSize
    val maxLargeFileChunkTimeout = builder.maxLargeFileChunkTimeout
    val chunkSize = builder.chunkSize
    val crashCallBack = builder.crashCallBack

    /**
     * A setter called twice keeps the last value; calls after build do not change an already built
     * config.
     */
    class Builder {
        internal var enableJavaCrashHandler = true
        internal var enableNativeCrashHandler = false
        internal var enableReport = true
        internal var enableAnrHandler = false
        /**
         * Null means unset; CrashPlugin.init turns it into false.
         */
        internal var enableAttachmentUpload: Boolean? = null
        internal var uuid: String? = null
        internal var attachmentPath: String? = null
        /**
         * The nullable limits stay null unless set, and only set ones are copied into
         * AttachmentFileConfig.
         */
        internal var maxRetryCount: Int? = null
        internal var maxLargeFileUploadThreadCount: Int? = null
        internal var maxLargeFileUploadMemSize: Int? = null
        internal var maxLargeFileChunkTimeout: Int? = null
        internal var chunkSize: Int? = null
        internal var crashCallBack: ICrashCallback? = null

        fun setEnableJavaCrashHandler(enable: Boolean) = apply { enableJavaCrashHandler = enable }
        fun setEnableNativeCrashHandler(enable: Boolean) = apply { enableNativeCrashHandler = enable }
        fun setEnableReport(enable: Boolean) = apply { enableReport = enable }
        fun setEnableAnrHandler(enable: Boolean) = apply { enableAnrHandler = enable }
        fun setEnableAttachmentUpload(enable: Boolean?) = apply { enableAttachmentUpload = enable }
        fun setUuid(uuid: String?) = apply { this.uuid = uuid }
        fun setAttachmentPath(path: String?) = apply { attachmentPath = path }
        fun setMaxRetryCount(count: Int?) = apply { maxRetryCount = count }
        fun setMaxLargeFileUploadThreadCount(count: Int?) = apply { maxLargeFileUploadThreadCount = count }
        fun setMaxLargeFileUploadMemSize(size: Int?) = apply { maxLargeFileUploadMemSize = size }
        fun setMaxLargeFileChunkTimeout(timeout: Int?) = apply { maxLargeFileChunkTimeout = timeout }
        fun setChunkSize(size: Int?) = apply { chunkSize = size }
        fun setCrashCallBack(callback: ICrashCallback?) = apply { crashCallBack = callback }
        fun build() = CrashConfig(this)
    }
}
