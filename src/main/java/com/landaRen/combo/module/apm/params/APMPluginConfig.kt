/*
 * Holders for the params of the APM calls, with snake_case fields so that the JSON keys match the
 * field names exactly. Every class has a no-arg constructor, so a key missing from the JSON keeps
 * the field's initial value: null for the nullable fields, which lets a reader tell "not sent"
 * from false or zero, and the declared default for the others.
 */
package com.landaren.combo.module.apm.params

/*
 * The params of the apm_* calls, read with Gson under their field names.
 */

/** apm_start: which plugins run and their settings. */
class APMPluginConfig {
    var crash: Boolean? = null
    var anr: Boolean? = null
    var crash_config: CrashConfig? = null
    var gamelog: Boolean? = null
    var block: Boolean? = null
    /**
     * Unlike the other switches, this one defaults to true, so it stays on unless the params send
     * false.
     */
    var block_arm64_fp_enable: Boolean = true
    var monitor_type: String? = null
    var oom: Boolean? = null
    var oom_loop_interval: Long? = null
    var logback: Boolean? = null
    var logback_config: LogbackPluginConfig? = null
    var replay: Boolean? = null
    var memory: Boolean? = null
    var fps_monitor: Boolean? = null
    var fps_monitor_config: FPSMonitorConfig? = null
}

class FPSMonitorConfig {
    var report_interval_minutes: Int? = null
    var priority: String? = null
}

class CrashConfig {
    var uuid: String? = null
    var attachment_path: String? = null
    var max_large_file_upload_thread_count: Int? = null
    var max_large_file_upload_mem_size: Int? = null
    var max_retry_count: Int? = null
    var max_large_file_chunk_timeout: Long? = null
    var enable_attachment_upload: Boolean? = null
    var chunk_size: Int? = null
}

class LogbackPluginConfig {
    /**
     * Each logback setting has a plain default (false, empty, zero) instead of null, so a missing
     * key reads as off or zero.
     */
    var enable_retrieve: Boolean = false
    var public_token: String = ""
    var log_level: Int = 0
    var single_file_max_size: Long = 0
    var expired_days: Int = 0
    var max_cache_size: Long = 0
}

/** apm_gamelog_report; priority 0 is high. */
class GameLogReportParam {
    var logType: String? = null
    var stackTrace: String? = null
    var title: String? = null
    var priority: Int? = null
    var dataJson: String? = null
}

/** apm_block_report. */
class BlockReportParam {
    var threadId: Int = 0
    var dmpFlag: Int = 0
    var threadTag: String = ""
    var duration: String = ""
    var timestamp: String = ""
    var dataJson: String? = null
}
