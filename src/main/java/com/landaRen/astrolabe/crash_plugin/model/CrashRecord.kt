package com.landaren.astrolabe.crash_plugin.model

/** A crash dump (logPath) and the attachment (uuid) written beside it. */
data class CrashRecord(
    val logPath: String,
    val uuid: String,
    val writeTime: Long,
    val dumpUploaded: Boolean = false
)
