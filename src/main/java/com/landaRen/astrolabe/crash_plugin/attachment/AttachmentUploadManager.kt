/*
 * Keeps a local list of crash records that link each dump path to an attachment uuid, and keeps
 * the attachment directory in step with that list. When a crash is captured, saveCrashRecord adds
 * a record, and onDumpUploadSuccess later marks its dump as uploaded. tryTriggerAttachmentUpload
 * hands off to AttachmentUploadTask, while the internal uploadAttachment does the work. It removes
 * orphan files, trims the records to MAX_RECORD_COUNT, sends each uploaded-dump record's file
 * through the native chunked upload, and deletes the record and file on success.
 * deleteAttachmentFile and onDumpFilesDeleted remove records and files when dumps go away. The
 * only state held here is isUploading, which stops upload passes from overlapping.
 */
package com.landaren.astrolabe.crash_plugin.attachment

import android.content.Context
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.model.CrashRecord
import com.landaren.astrolabe.crash_plugin.task.AttachmentUploadTask
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 附件上传管理类
 * 负责管理附件文件的生命周期，包括：
 * 1. saveCrashRecord: 保存 crash 记录
 * 2. onDumpUploadSuccess: dump 上传成功回调
 * 3. tryTriggerAttachmentUpload: 尝试上传附件文件
 * 4. deleteAttachmentFile: 单个删除文件
 * 5. onDumpFilesDeleted: dump 文件删除回调
 */
object AttachmentUploadManager {

    private const val TAG = "AttachmentUploadManager"

    /**
     * 最大记录数限制
     */
    private const val MAX_RECORD_COUNT = 20

    /**
     * 是否正在上传：确保同一时刻只有一个线程能进入 uploadAttachment 方法
     */
    private val isUploading = AtomicBoolean(false)

    /**
     * 保存 crash 记录
     * @param context 上下文
     * @param logPath crash 日志路径（dump 文件路径）
     * @param uuid 附件文件的 UUID
     */
    fun saveCrashRecord(context: Context?, logPath: String?, uuid: String?) {
        // Each public or internal entry point returns here when the feature is off. No record is
        // created for a crash captured while disabled, so that crash can never get an attachment
        // upload later.
        if (!AttachmentFileConfig.enableAttachmentUpload) {
            return
        }

        // A null context, an empty logPath or an empty uuid each stop the save with only a
        // warning. None of these are reported through CrashTrackManager, and none throw.
        if (context == null) {
            log.w(TAG, "saveCrashRecord: context is null")
            return
        }

        if (logPath.isNullOrEmpty()) {
            log.w(TAG, "saveCrashRecord: logPath is null or empty")
            return
        }

        if (uuid.isNullOrEmpty()) {
            log.w(TAG, "saveCrashRecord: uuid is null or empty")
            return
        }

        try {
            // The record holds the dump path, the attachment uuid and the save time in epoch
            // milliseconds. No uploaded flag is passed here; it changes later through
            // onDumpUploadSuccess.
            val record = CrashRecord(
                logPath,
                uuid,
                System.currentTimeMillis()
            )

            // Nothing here checks whether a record with the same logPath or uuid already exists.
            // Any handling of duplicates is left to appendRecord.
            AttachmentFileLocalRecordTool.appendRecord(context, record)
            log.d(TAG, "saveCrashRecord success: uuid=$uuid, logPath=$logPath")
        } catch (e: Exception) {
            val msg = "saveCrashRecord failed, uuid: $uuid, logPath: $logPath"
            log.e(TAG, msg, e)
            // The exception is logged, reported and then swallowed, so a caller on the crash path
            // never sees a failure from saving the record.
            CrashTrackManager.instance.report(
                "attachment_throw_exception",
                e,
                "saveCrashRecord throw exception, logPath=$logPath, uuid=$uuid"
            )
        }
    }

    /**
     * dump 上传成功回调
     * 更新本地记录中的 dump 上传状态
     * @param plugin CrashPlugin 实例
     * @param logPath dump 文件路径
     */
    fun onDumpUploadSuccess(plugin: CrashPlugin, logPath: String) {
        if (!AttachmentFileConfig.enableAttachmentUpload) {
            return
        }

        try {
            // updateDumpUploadedStatus handles a null pluginContext itself by logging a warning
            // and returning. It also catches and reports its own exceptions.
            updateDumpUploadedStatus(plugin.pluginContext, logPath, true)
            log.d(TAG, "onDumpUploadSuccess: logPath=$logPath, dump uploaded status updated")
        } catch (e: Exception) {
            val msg = "onDumpUploadSuccess failed, logPath: $logPath"
            log.e(TAG, msg, e)
            CrashTrackManager.instance.report(
                "attachment_throw_exception",
                e,
                "onDumpUploadSuccess throw exception, logPath=$logPath"
            )
        }
    }

    /**
     * 更新 dump 文件上传状态
     * @param context 上下文
     * @param logPath dump 文件路径
     * @param uploaded 是否上传成功
     */
    private fun updateDumpUploadedStatus(context: Context?, logPath: String, uploaded: Boolean) {
        if (!AttachmentFileConfig.enableAttachmentUpload) {
            return
        }

        if (context == null) {
            log.w(TAG, "updateDumpUploadedStatus: context is null")
            return
        }

        try {
            // The uploaded flag decides which records uploadAttachment picks up through
            // getAllUploadedRecords. A record whose dump was never marked stays stored but is
            // never sent.
            AttachmentFileLocalRecordTool.updateDumpUploadedStatus(context, logPath, uploaded)
            log.d(
                TAG,
                "updateDumpUploadedStatus: logPath=$logPath, uploaded=$uploaded"
            )
        } catch (e: Exception) {
            val msg =
                "updateDumpUploadedStatus failed, logPath: $logPath, uploaded: $uploaded"
            log.e(TAG, msg, e)
            CrashTrackManager.instance.report(
                "attachment_throw_exception",
                e,
                "updateDumpUploadedStatus throw exception, logPath=$logPath, uploaded=$uploaded"
            )
        }
    }

    /**
     * 尝试触发附件上传
     * 检查配置后触发上传
     * @param plugin CrashPlugin 实例
     */
    fun tryTriggerAttachmentUpload(plugin: CrashPlugin) {
        if (!AttachmentFileConfig.enableAttachmentUpload) {
            return
        }
        try {
            // Only exceptions thrown while startUpload itself is called are caught here.
            AttachmentUploadTask.startUpload(plugin)
            log.d(TAG, "tryTriggerAttachmentUpload: triggered")
        } catch (e: Exception) {
            log.e(TAG, "tryTriggerAttachmentUpload failed", e)
            CrashTrackManager.instance.report(
                "attachment_throw_exception",
                e,
                "tryTriggerAttachmentUpload throw exception"
            )
        }
    }

    /**
     * 删除单个附件文件
     * 删除对应的记录和附件文件
     * @param plugin CrashPlugin 实例
     * @param logPath dump 文件路径
     */
    fun deleteAttachmentFile(plugin: CrashPlugin, logPath: String) {
        if (!AttachmentFileConfig.enableAttachmentUpload) {
            return
        }

        try {
            // cleanupRecordAndAttachment logs its own failures and does not rethrow them. The
            // debug line below is written even when no record was found or the cleanup failed.
            cleanupRecordAndAttachment(plugin.pluginContext, logPath)
            log.d(
                TAG,
                "deleteAttachmentFile: logPath=$logPath"
            )
        } catch (e: Exception) {
            val msg = "deleteAttachmentFile failed, logPath: $logPath"
            log.e(TAG, msg, e)
            CrashTrackManager.instance.report(
                "attachment_throw_exception",
                e,
                "deleteAttachmentFile throw exception, logPath=$logPath"
            )
        }
    }

    /**
     * 清理记录和附件文件的内部方法
     * @param context 上下文
     * @param logPath dump 文件路径
     */
    private fun cleanupRecordAndAttachment(context: Context?, logPath: String) {
        if (!AttachmentFileConfig.enableAttachmentUpload) {
            return
        }

        if (context == null) {
            log.w(TAG, "cleanupRecordAndAttachment: context is null")
            return
        }

        try {
            // The record is read before it is deleted because its uuid is needed to find the file
            // afterwards. When no record matches logPath, nothing is deleted, and any matching
            // file is left for the orphan sweep in uploadAttachment.
            val record = AttachmentFileLocalRecordTool.getRecordByLogPath(context, logPath)
                ?: run {
                    log.d(
                        TAG,
                        "cleanupRecordAndAttachment: no record found for logPath=$logPath"
                    )
                    return
                }

            // 1. 删除记录
            val recordDeleted =
                AttachmentFileLocalRecordTool.deleteRecordByLogPath(context, logPath)

            // 2. 删除对应的附件文件
            val fileDeleted =
                AttachmentFileOperatorTool.deleteFileByUuid(record.uuid)
            // The two deletions are independent, so a false from one leaves the other one done. A
            // file left behind without a record is removed by a later orphan sweep, unless its
            // uuid is the current one.
            if (recordDeleted && fileDeleted) {
                log.d(
                    TAG,
                    "cleanupRecordAndAttachment success: uuid=${record.uuid}, logPath=$logPath"
                )
            } else {
                log.w(
                    TAG,
                    "cleanupRecordAndAttachment incomplete: uuid=${record.uuid}, logPath=$logPath, recordDeleted=$recordDeleted, fileDeleted=$fileDeleted"
                )
            }
        } catch (e: Exception) {
            // Unlike the public methods, this method does not report to CrashTrackManager. The
            // caller just returns normally.
            log.e(
                TAG,
                "cleanupRecordAndAttachment failed, logPath: $logPath",
                e
            )
        }
    }

    /**
     * 清理孤立的附件文件
     * 对比本地记录，删除附件目录中对应 uuid 不存在记录的文件
     * @param context 上下文
     */
    private fun cleanupOrphanAttachmentFiles(context: Context?) {
        // This method has no enable-flag check of its own; it is called only from
        // uploadAttachment, after that method's check.
        if (context == null) {
            log.w(TAG, "cleanupOrphanAttachmentFiles: context is null")
            return
        }

        try {
            // 1. 获取本地所有记录的 uuid
            val allRecords = AttachmentFileLocalRecordTool.getAllRecords(context)
            // A mutable set lets the current uuid be added and gives fast membership tests in the
            // filter below. Records that share a uuid collapse into one entry.
            val recordUuids = allRecords.map { it.uuid }.toMutableSet()
            log.d(
                TAG,
                "cleanupOrphanAttachmentFiles: found ${recordUuids.size} records"
            )

            // 2. 将当前 uuid 加入保护列表，避免其文件被删除
            val currentUuid = AttachmentFileConfig.uuid
            if (!currentUuid.isNullOrEmpty()) {
                // When the current uuid is null or empty, only uuids from records keep their
                // files.
                recordUuids.add(currentUuid)
                log.d(
                    TAG,
                    "cleanupOrphanAttachmentFiles: protected current uuid: $currentUuid"
                )
            }

            // 3. 列出附件目录中的所有文件
            val attachmentFiles = AttachmentFileOperatorTool.getAllFilePaths()
            log.d(
                TAG,
                "cleanupOrphanAttachmentFiles: found ${attachmentFiles.size} files in attachment directory"
            )

            // 4. 找出孤立文件（有文件但无记录）
            val orphanUuids = attachmentFiles.keys.filter { uuid ->
                uuid !in recordUuids
            }

            // Example: records {a, b}, current uuid c and files keyed {a, c, d} give orphanUuids
            // [d]. The file for d is the only one deleted.
            if (orphanUuids.isEmpty()) {
                log.d(
                    TAG,
                    "cleanupOrphanAttachmentFiles: no orphan files found"
                )
                return
            }

            log.d(
                TAG,
                "cleanupOrphanAttachmentFiles: found ${orphanUuids.size} orphan files, uuids: $orphanUuids"
            )

            // 5. 删除孤立文件
            val deletedCount =
                AttachmentFileOperatorTool.deleteFilesByUuids(orphanUuids)
            // The returned count can be lower than orphanUuids.size. Files that fail to delete
            // show up as orphans again on the next pass.
            log.d(
                TAG,
                "cleanupOrphanAttachmentFiles: deleted $deletedCount/${orphanUuids.size} orphan files"
            )
        } catch (e: Exception) {
            // Failures are only logged, so uploadAttachment carries on with trimming and
            // uploading.
            log.e(TAG, "cleanupOrphanAttachmentFiles failed", e)
        }
    }

    /**
     * dump 文件删除回调
     * 批量删除记录和附件
     * @param plugin CrashPlugin 实例
     * @param logPaths 被删除的 dump 文件路径列表
     */
    fun onDumpFilesDeleted(plugin: CrashPlugin, logPaths: List<String>) {
        if (!AttachmentFileConfig.enableAttachmentUpload) {
            return
        }

        try {
            // The log counts all logPaths given, even those that had no matching record.
            cleanupRecordsAndAttachments(plugin.pluginContext, logPaths)
            log.d(
                TAG,
                "onDumpFilesDeleted: deleted ${logPaths.size} dump files"
            )
        } catch (e: Exception) {
            log.e(TAG, "onDumpFilesDeleted failed", e)
            CrashTrackManager.instance.report(
                "attachment_throw_exception",
                e,
                "onDumpFilesDeleted throw exception"
            )
        }
    }

    /**
     * 批量清理记录和附件的内部方法
     * @param context 上下文
     * @param logPaths 被删除的 dump 文件路径列表
     */
    private fun cleanupRecordsAndAttachments(context: Context?, logPaths: List<String>) {
        if (!AttachmentFileConfig.enableAttachmentUpload) {
            return
        }

        if (context == null) {
            log.w(TAG, "cleanupRecordsAndAttachments: context is null")
            return
        }

        // An empty list returns before all the records are read.
        if (logPaths.isEmpty()) {
            return
        }

        try {
            // 1. 先获取所有记录
            val allRecords = AttachmentFileLocalRecordTool.getAllRecords(context)
            // Example: logPaths [p1, p2] with records p1→u1 and p3→u3 give uuidsToDelete [u1].
            // Both paths are still passed to deleteRecordsByLogPaths, and p2 simply matches
            // nothing.
            val uuidsToDelete = mutableListOf<String>()

            // 2. 找出需要删除的记录对应的 uuid
            logPaths.forEach { logPath ->
                try {
                    // The uuids are gathered before the records are deleted, for the same reason
                    // as in the single-path cleanup. find takes only the first record for a path,
                    // so only that record's uuid is collected.
                    val record = allRecords.find { it.logPath == logPath }
                    if (record != null) {
                        uuidsToDelete.add(record.uuid)
                    }
                } catch (e: Exception) {
                    log.e(
                        TAG,
                        "cleanupRecordsAndAttachments: find record failed, logPath: $logPath",
                        e
                    )
                }
            }

            // 3. 批量删除记录
            val deletedRecords =
                AttachmentFileLocalRecordTool.deleteRecordsByLogPaths(context, logPaths)

            // 4. 批量删除对应的附件文件
            if (uuidsToDelete.isNotEmpty()) {
                // Records are deleted even when no uuid matched; files are only touched when at
                // least one uuid was found.
                val deletedFiles =
                    AttachmentFileOperatorTool.deleteFilesByUuids(uuidsToDelete)
                log.d(
                    TAG,
                    "cleanupRecordsAndAttachments: deleted $deletedRecords records, $deletedFiles files"
                )
            } else {
                log.d(
                    TAG,
                    "cleanupRecordsAndAttachments: no uuids to delete, deleted $deletedRecords records"
                )
            }
        } catch (e: Exception) {
            log.e(
                TAG,
                "cleanupRecordsAndAttachments failed, logPaths count: ${logPaths.size}",
                e
            )
        }
    }

    /**
     * 上传附件文件
     * 1. 限制本地记录数量，并删除被限制的记录对应的文件
     * 2. 依次上传本地记录对应的附件
     * @param plugin CrashPlugin 实例
     */
    internal fun uploadAttachment(plugin: CrashPlugin) {
        if (!AttachmentFileConfig.enableAttachmentUpload) {
            return
        }

        // 防止并发上传：如果已有上传任务在执行，直接返回
        if (!isUploading.compareAndSet(false, true)) {
            // A call made while a pass is running returns at once. It is dropped, not queued. This
            // return comes before the try, so the finally block does not clear a flag this call
            // never set.
            return
        }

        try {
            // When pluginContext is null, the return inside the try still goes through finally, so
            // isUploading is cleared.
            val context = plugin.pluginContext
            if (context == null) {
                log.w(TAG, "uploadAttachment: context is null")
                return
            }

            // 0. 清理孤立的附件文件（回收占用的磁盘空间）
            cleanupOrphanAttachmentFiles(context)

            // 1. 限制本地记录数量（最多 MAX_RECORD_COUNT 条）
            val deletedUuids =
                AttachmentFileLocalRecordTool.limitRecordsCount(context, MAX_RECORD_COUNT)

            // 2. 删除被限制的记录对应的附件文件
            if (deletedUuids.isNotEmpty()) {
                // limitRecordsCount returns the uuids of the records it removed to stay within
                // MAX_RECORD_COUNT. For example, 23 records give 3 uuids. Which records it removes
                // is decided inside that tool. Their files are deleted here, because the orphan
                // sweep for this pass has already run.
                val deletedFiles =
                    AttachmentFileOperatorTool.deleteFilesByUuids(deletedUuids)
                log.d(
                    TAG,
                    "uploadAttachment: limitRecordsCount completed, deleted ${deletedUuids.size} records, $deletedFiles files"
                )
            }

            // 3. 获取所有已上传 dump 的记录
            val allRecords = AttachmentFileLocalRecordTool.getAllUploadedRecords(context)
            // This early return also goes through finally, so the next trigger can start a new
            // pass.
            if (allRecords.isEmpty()) {
                log.d(
                    TAG,
                    "uploadAttachment: no uploaded record found"
                )
                return
            }
            log.i(
                TAG,
                "uploadAttachment: found ${allRecords.size} uploaded records, start uploading in order"
            )

            // 4. 依次上传每条记录
            for (recordData in allRecords) {
                // Each record has its own try, so one failure does not stop the records after it.
                try {
                    // 4.1 查找对应 uuid 的文件
                    val filePath =
                        AttachmentFileOperatorTool.getFilePathByUuid(recordData.uuid)
                    // Without a file there is nothing to upload. The record is removed by logPath,
                    // so it is not picked again on later passes.
                    if (filePath == null) {
                        log.w(
                            TAG,
                            "uploadAttachment: file not found for uuid: ${recordData.uuid}, logPath: ${recordData.logPath}, skip"
                        )
                        // 文件不存在，直接删除记录
                        cleanupRecordAndAttachment(
                            context,
                            recordData.logPath
                        )
                        continue
                    }

                    // 4.2 构建上传参数
                    val params = JSONObject().apply {
                        // The values from AttachmentFileConfig are read again for each record, so
                        // a config change made during a pass affects the records that come after
                        // it. The whole object goes to the native layer as a JSON string, with the
                        // uuid sent as msg_id.
                        put("app_id", Params.App.appId)
                        put("msg_id", recordData.uuid)
                        put("file_path", filePath)
                        put(
                            "max_large_file_upload_thread_count",
                            AttachmentFileConfig.maxLargeFileUploadThreadCount
                        )
                        put(
                            "max_large_file_upload_mem_size",
                            AttachmentFileConfig.maxLargeFileUploadMemSize
                        )
                        put(
                            "max_large_file_chunk_timeout",
                            AttachmentFileConfig.maxLargeFileChunkTimeout
                        )
                        put(
                            "max_retry_count",
                            AttachmentFileConfig.maxRetryCount
                        )
                        put(
                            "preferred_chunk_size",
                            AttachmentFileConfig.preferredChunkSize
                        )
                    }

                    log.i(
                        TAG,
                        "uploadAttachment: start uploading uuid: ${recordData.uuid}, file: $filePath"
                    )

                    // 4.3 调用上传接口
                    val uploadResult: Int = try {
                        // An exception from the native call becomes -1. That puts it in the
                        // failure branch, so the record and file are kept.
                        astrolabeNativeWrapper.uploadFileByChunks(params.toString())
                    } catch (e: Exception) {
                        log.e(
                            TAG,
                            "uploadAttachment: native uploadFileByChunks exception for uuid: ${recordData.uuid}",
                            e
                        )
                        -1
                    }

                    // 4.4 判断结果：0 表示成功，不是 0 表示失败
                    if (uploadResult == 0) {
                        log.i(
                            TAG,
                            "uploadAttachment: upload success for uuid: ${recordData.uuid}"
                        )

                        // 4.5 上传成功，同步清理：删除记录和附件文件
                        val recordDeleted = AttachmentFileLocalRecordTool.deleteRecordByUuid(
                            context,
                            recordData.uuid
                        )
                        // Cleanup here goes by uuid, the same key used to find the file.
                        val fileDeleted =
                            AttachmentFileOperatorTool.deleteFileByUuid(recordData.uuid)

                        // When only the file is deleted, the next pass finds no file for the
                        // record and removes it. When only the record is deleted, the next orphan
                        // sweep removes the file.
                        if (recordDeleted && fileDeleted) {
                            log.d(
                                TAG,
                                "uploadAttachment: cleanup success for uuid: ${recordData.uuid}"
                            )
                        } else {
                            log.w(
                                TAG,
                                "uploadAttachment: cleanup incomplete for uuid: ${recordData.uuid}, recordDeleted=$recordDeleted, fileDeleted=$fileDeleted"
                            )
                        }
                    } else {
                        // The record and file stay, so the upload is tried again on the next pass,
                        // still subject to the record limit. Per-chunk retries are left to the
                        // native layer through max_retry_count.
                        log.w(
                            TAG,
                            "uploadAttachment: upload failed for uuid: ${recordData.uuid}, result: $uploadResult, will continue with next record"
                        )
                        // 上传失败，继续处理下一条记录
                    }
                } catch (e: Exception) {
                    // The record and file are kept, so a record that fails this way is retried on
                    // the next pass.
                    log.e(
                        TAG,
                        "uploadAttachment: process record failed for uuid: ${recordData.uuid}, logPath: ${recordData.logPath}",
                        e
                    )
                    // 单个记录处理失败，继续处理下一条
                }
            }
        } finally {
            // 无论成功失败，都要重置状态
            isUploading.set(false)
        }
    }
}
