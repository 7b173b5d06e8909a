/*
 * Builds crash-plugin monitoring reports and sends them through the Monitor singleton. Both report
 * paths attach the same map of app, account, device and thread identifiers. The file-size path
 * first checks that the path is a regular file, converts its length to whole kilobytes and buckets
 * it into a size label. One shared instance is exposed as instance, built through a private holder
 * object.
 */
package com.landaren.astrolabe.crash_plugin.track

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.monitor.monitor.Monitor
import com.landaren.astrolabe.utils.Device
import java.io.File

class CrashTrackManager private constructor() {
    companion object {
        const val TAG = "CrashTrackManager"

        val instance = CrashTrackManagerHolder.holder
    }

    private object CrashTrackManagerHolder {
        val holder = CrashTrackManager()
    }

    fun report(reportTAG: String, throwable: Throwable? = null, errorMsg: String? = null) {
        Monitor.getInstance().monitor(reportTAG, throwable, errorMsg, getAppendParams())
    }

    fun reportDeviceIdMappingWithFileSize(path: String, reportID: String) {
        val file = File(path)
        // A missing path or a directory ends the call without sending any report.
        if (!(file.exists() && file.isFile)) return

        // Integer division truncates, so a 1,500-byte file counts as 1 and anything under 1,024
        // bytes counts as 0.
        val fileSizeReal = file.length() / 1024
        val fileSizeType = getFileSizeType(fileSizeReal)

        val map = hashMapOf(
            "report_tag" to "reportDeviceIdMappingWithFileSize",
            "key_file_size_real" to fileSizeReal.toString(),
            "file_size_type" to fileSizeType,
            "key_file_size_report_id" to reportID
        )
        map.putAll(getAppendParams())
        Monitor.getInstance().monitor(map)
    }

    private fun getAppendParams(): Map<String, String> {
        // The map is rebuilt on each call, so thread_id is always the thread that is reporting.
        return mapOf(
            "plugin_name" to "CrashPlugin",
            "plugin_version" to "2.55.7",
            "compile_type" to Params.App.compileType,
            "build_id" to Params.App.buildId,
            "app_id" to Params.App.appId,
            "lifecycle_id" to Params.App.lifecycleId,
            "thread_id" to Thread.currentThread().id.toString(),
            "UserDeviceId" to Astrolabe.getUserDeviceId(),
            "UserId" to Astrolabe.getUserId(),
            "Aid" to Astrolabe.getAccountId(),
            "DeviceId" to Device.deviceId,
        )
    }

    private fun getFileSizeType(size: Long): String {
        // Branches are tried in order, so the shared bounds 3072 and 5120 land in the lower
        // bucket. For example, 600 yields between_500kb_and_1mb.
        return when (size) {
            in 0..100 -> "less_then_100kb"
            in 101..500 -> "between_100kb_and_500kb"
            in 501..1024 -> "between_500kb_and_1mb"
            in 1025..3072 -> "between_1mb_and_3mb"
            in 3072..5120 -> "between_3mb_and_5mb"
            in 5120..10240 -> "between_5mb_and_10mb"
            else -> "more_then_10mb"
        }
    }
}
