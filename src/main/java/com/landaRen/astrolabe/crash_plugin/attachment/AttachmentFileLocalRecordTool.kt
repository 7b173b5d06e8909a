/*
 * Keeps a list of crash records as one JSON array string under a single SharedPreferences key.
 * Each public method reads the whole string, parses it into a fresh mutable list of CrashRecord,
 * and works on that list in memory; the methods that change it serialize the whole array and write
 * it back with commit. The private helpers form one pipeline: getSharedPreferences feeds the read
 * and save helpers, parseJsonArray turns the string into records, and toJsonArrayString turns them
 * back. Public methods hold one shared ReentrantLock from the read through the write, so two
 * read-modify-write cycles in this process do not interleave. mergeNativePendingCrashRecords also
 * pulls records from small JSON files in a crash directory into the same list, and deletes those
 * files once the list is stored.
 */
package com.landaren.astrolabe.crash_plugin.attachment

import android.content.Context
import android.content.SharedPreferences
import com.landaren.astrolabe.crash_plugin.model.CrashRecord
import com.landaren.astrolabe.log.log
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * 附件文件本地记录工具
 *
 * 使用 SharedPreferences 管理附件文件的本地记录信息。
 *
 * ## 功能
 * - 管理附件文件的本地记录表
 * - 提供记录的增删改查功能
 * - 使用单个 SharedPreferences key 存储整个数组的 JSONArray
 * - 使用线程锁确保操作的原子性
 *
 * ## 数据结构
 * SharedPreferences key: "apm-player-local-log-upload-key"
 * Value: 所有记录组成的 JSONArray 字符串
 *
 * 示例：
 * ```json
 * [
 *   {
 *     "logPath": "/data/storage/el2/base/logs/debug/apm_extra/dc_hsr.log",
 *     "uuid": "8f6a1b2c-3d4e-5f60-7a8b-9c0d1e2f3a4b",
 *     "writeTime": 1234567890,
 *     "dumpUploaded": false
 *   },
 *   ...
 * ]
 * ```
 *
 * ## 设计要点
 * - 所有操作通过 ReentrantLock 保证线程安全，避免 SharedPreferences 多线程并发导致数据丢失或脏读
 * - 使用 commit 保证数据可靠落盘
 */
object AttachmentFileLocalRecordTool {
    private const val TAG = "AttachmentFileLocalRecordTool"
    private const val SP_NAME = "apm-player-local-log-upload-sp"
    private const val SP_KEY = "apm-player-local-log-upload-key"
    /**
     * A file is merged only if its name has both this prefix and this suffix. For example
     * "apm_native_crash_rec_1.json" matches, but "apm_native_crash_rec_1.json.tmp" does not.
     */
    private const val NATIVE_PENDING_PREFIX = "apm_native_crash_rec_"
    private const val NATIVE_PENDING_SUFFIX = ".json"

    /**
     * Shared by every public method. The Unlocked helpers never take it themselves, so any new
     * caller must lock around the whole read, parse and write sequence. If it doesn't, a
     * concurrent append and delete can each write back a list that is missing the other's change.
     */
    private val spLock = ReentrantLock()

    /**
     * 获取 SharedPreferences 实例
     */
    private fun getSharedPreferences(context: Context?): SharedPreferences? {
        // A null Context yields null through the safe call, and so does any exception. Both
        // callers treat null as if there were no store.
        return try {
            context?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        } catch (e: Exception) {
            log.e(TAG, "getSharedPreferences failed", e)
            null
        }
    }

    /**
     * 从 SharedPreferences 读取所有记录的 JSONArray 字符串（内部方法，无锁保护）
     * @return JSONArray 字符串，如果不存在则返回空字符串
     */
    private fun getJsonArrayStringUnlocked(context: Context?): String {
        // Returns "" when there are no preferences, when the key is absent (the getString
        // default), when a null is stored, or when reading fails. parseJsonArray turns "" into an
        // empty list, so a missing store looks the same as zero records.
        return try {
            val sp = getSharedPreferences(context)
            if (sp == null) {
                log.w(TAG, "getJsonArrayStringUnlocked: SharedPreferences is null")
                return ""
            }
            val result = sp.getString(SP_KEY, "") ?: ""
            log.d(TAG, "getJsonArrayStringUnlocked: result length=${result.length}, result=$result")
            result
        } catch (e: Exception) {
            log.e(TAG, "getJsonArrayStringUnlocked failed", e)
            ""
        }
    }

    /**
     * 保存 JSONArray 字符串到 SharedPreferences 并返回是否落盘成功（内部方法，无锁保护）
     */
    private fun saveJsonArrayStringUnlocked(context: Context?, jsonArrayString: String): Boolean {
        try {
            val sp = getSharedPreferences(context)
            if (sp == null) {
                log.w(TAG, "saveJsonArrayStringUnlocked: SharedPreferences is null")
                return false
            }
            val editor = sp.edit()
            editor.putString(SP_KEY, jsonArrayString)
            // commit writes synchronously on the calling thread while spLock is still held, and
            // its Boolean is the value this method returns. mergeNativePendingCrashRecords relies
            // on that value to decide whether to delete pending files.
            val success = editor.commit() // 使用 commit 保证数据落盘
            if (success) {
                log.d(TAG, "saveJsonArrayStringUnlocked success: jsonArrayString length=${jsonArrayString.length}")
            } else {
                log.e(TAG, "saveJsonArrayStringUnlocked failed: commit returned false")
            }
            return success
        } catch (e: Exception) {
            log.e(TAG, "saveJsonArrayStringUnlocked failed, jsonArrayString length: ${jsonArrayString.length}", e)
            return false
        }
    }

    /**
     * 将 JSONArray 字符串解析为记录列表（内部方法，无锁保护）
     */
    private fun parseJsonArray(jsonArrayString: String): MutableList<CrashRecord> {
        val records = mutableListOf<CrashRecord>()
        // Returning early avoids JSONArray("") throwing on empty input.
        if (jsonArrayString.isEmpty()) {
            log.d(TAG, "parseJsonArray: jsonArrayString is empty, returning empty list")
            return records
        }

        try {
            val jsonArray = JSONArray(jsonArrayString)
            log.d(TAG, "parseJsonArray: jsonArray length=${jsonArray.length()}")
            for (i in 0 until jsonArray.length()) {
                // Each element is parsed in its own try, so a bad element is skipped and the rest
                // are kept. For example, if the element at index 1 of a three-element array lacks
                // "uuid", two records come back. Any later write stores only the parsed list, so
                // the skipped element is then gone from storage.
                try {
                    val obj = jsonArray.getJSONObject(i)
                    val logPath = obj.getString("logPath")
                    val uuid = obj.getString("uuid")
                    val writeTime = obj.getLong("writeTime")
                    // dumpUploaded is optional and defaults to false. logPath, uuid and writeTime
                    // are required, because getString and getLong throw when a key is missing.
                    val dumpUploaded = obj.optBoolean("dumpUploaded", false)
                    records.add(CrashRecord(logPath, uuid, writeTime, dumpUploaded))
                    log.d(TAG, "parseJsonArray: parsed record at index $i, uuid=$uuid, logPath=$logPath")
                } catch (e: Exception) {
                    log.e(TAG, "parseJsonArray: parse record at index $i failed", e)
                }
            }
            log.d(TAG, "parseJsonArray: successfully parsed ${records.size} records")
        } catch (e: Exception) {
            // Reached when the whole string is not a JSON array. The list is still empty at that
            // point, and the next modifying call overwrites the unparseable string with a valid
            // array.
            log.e(TAG, "parseJsonArray: parse JSONArray failed, jsonArrayString length: ${jsonArrayString.length}, jsonArrayString=$jsonArrayString", e)
        }

        return records
    }

    /**
     * 将记录列表转换为 JSONArray 字符串（内部方法，无锁保护）
     */
    private fun toJsonArrayString(records: List<CrashRecord>): String {
        // An empty list serializes to "[]". A failure returns "", which reads back later as an
        // empty list. The key order written here matches the keys that parseJsonArray reads.
        return try {
            val jsonArray = JSONArray()
            records.forEach { record ->
                try {
                    val obj = JSONObject()
                    obj.put("logPath", record.logPath)
                    obj.put("uuid", record.uuid)
                    obj.put("writeTime", record.writeTime)
                    obj.put("dumpUploaded", record.dumpUploaded)
                    jsonArray.put(obj)
                } catch (e: Exception) {
                    log.e(TAG, "toJsonArrayString: convert record failed, uuid: ${record.uuid}", e)
                }
            }
            jsonArray.toString()
        } catch (e: Exception) {
            log.e(TAG, "toJsonArrayString: convert to JSONArray failed, records count: ${records.size}", e)
            ""
        }
    }

    /**
     * 保存单个记录
     * @param context Android Context
     * @param record 要追加的记录
     */
    fun appendRecord(context: Context?, record: CrashRecord) {
        // Appends without checking for duplicates, so a record whose uuid or logPath is already
        // stored becomes a second entry. mergeNativePendingCrashRecords, by contrast, skips paths
        // that are already present.
        if (context == null) {
            log.e(TAG, "appendRecord failed: context is null, uuid: ${record.uuid}")
            return
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            log.d(TAG, "appendRecord: before parse, jsonString length=${jsonString.length}, jsonString=$jsonString")
            val records = parseJsonArray(jsonString)
            log.d(TAG, "appendRecord: after parse, existing records count=${records.size}")
            records.add(record)
            val newJsonString = toJsonArrayString(records)
            log.d(TAG, "appendRecord: after add, total records count=${records.size}, newJsonString length=${newJsonString.length}")
            saveJsonArrayStringUnlocked(context, newJsonString)
            log.d(TAG, "appendRecord success: uuid=${record.uuid}, logPath=${record.logPath}, total records=${records.size}")
        } catch (e: Exception) {
            log.e(TAG, "appendRecord failed, uuid: ${record.uuid}, logPath: ${record.logPath}", e)
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 根据 uuid 删除记录
     * @param context Android Context
     * @param uuid 记录的唯一标识
     * @return 是否删除成功
     */
    fun deleteRecordByUuid(context: Context?, uuid: String): Boolean {
        if (context == null) {
            log.e(TAG, "deleteRecordByUuid failed: context is null, uuid: $uuid")
            return false
        }

        // The Context and uuid checks run before the lock is taken, so invalid input never touches
        // storage.
        if (uuid.isEmpty()) {
            log.e(TAG, "deleteRecordByUuid failed: uuid is empty")
            return false
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)

            val originalSize = records.size
            // Removes every record with this uuid, not just the first one. For example, two stored
            // entries with uuid "u" both disappear, and the method returns true.
            records.removeAll { it.uuid == uuid }
            val removed = originalSize - records.size

            // When nothing matched, the stored string is not rewritten.
            if (removed > 0) {
                val newJsonString = toJsonArrayString(records)
                saveJsonArrayStringUnlocked(context, newJsonString)
                log.d(TAG, "deleteRecordByUuid success: uuid=$uuid")
                return true
            }

            log.w(TAG, "deleteRecordByUuid: record not found, uuid: $uuid")
            return false
        } catch (e: Exception) {
            log.e(TAG, "deleteRecordByUuid failed, uuid: $uuid", e)
            return false
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 根据 logPath 删除记录
     * @param context Android Context
     * @param logPath 记录的日志路径
     * @return 是否删除成功
     */
    fun deleteRecordByLogPath(context: Context?, logPath: String): Boolean {
        if (context == null) {
            log.e(TAG, "deleteRecordByLogPath failed: context is null, logPath: $logPath")
            return false
        }

        if (logPath.isEmpty()) {
            log.e(TAG, "deleteRecordByLogPath failed: logPath is empty")
            return false
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)

            val originalSize = records.size
            // Matches logPath exactly, string for string, and removes every record with that path.
            records.removeAll { it.logPath == logPath }
            val removed = originalSize - records.size

            if (removed > 0) {
                val newJsonString = toJsonArrayString(records)
                saveJsonArrayStringUnlocked(context, newJsonString)
                log.d(TAG, "deleteRecordByLogPath success: logPath=$logPath")
                return true
            }

            log.w(TAG, "deleteRecordByLogPath: record not found, logPath: $logPath")
            return false
        } catch (e: Exception) {
            log.e(TAG, "deleteRecordByLogPath failed, logPath: $logPath", e)
            return false
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 批量删除多个记录（根据 logPath 列表）
     * @param context Android Context
     * @param logPaths logPath 列表
     * @return 成功删除的记录数量
     */
    fun deleteRecordsByLogPaths(context: Context?, logPaths: List<String>): Int {
        if (context == null) {
            log.e(TAG, "deleteRecordsByLogPaths failed: context is null")
            return 0
        }

        if (logPaths.isEmpty()) {
            return 0
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)

            val originalSize = records.size
            // A set gives constant-time membership checks and collapses repeated paths in the
            // input.
            val logPathSet = logPaths.toSet()
            records.removeAll { it.logPath in logPathSet }
            // Counts removed records, not matched paths, so the result can exceed the number of
            // distinct paths. For example, with logPaths ["a", "b"] and stored paths a, a, c, two
            // records are removed and 2 is returned.
            val removed = originalSize - records.size

            if (removed > 0) {
                val newJsonString = toJsonArrayString(records)
                saveJsonArrayStringUnlocked(context, newJsonString)
                log.d(TAG, "deleteRecordsByLogPaths success: $removed records")
            }

            return removed
        } catch (e: Exception) {
            log.e(TAG, "deleteRecordsByLogPaths failed, logPaths count: ${logPaths.size}", e)
            return 0
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 获取所有记录
     * @param context Android Context
     * @return 记录列表，如果不存在返回空列表
     */
    fun getAllRecords(context: Context?): List<CrashRecord> {
        // Parses a new list on every call, so changes a caller makes to the result do not reach
        // storage. Parse errors are caught inside the helpers, so this method needs no catch of
        // its own.
        if (context == null) {
            return emptyList()
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            return parseJsonArray(jsonString)
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 根据 logPath 获取记录
     * @param context Android Context
     * @param logPath 记录的日志路径
     * @return 记录，如果不存在返回 null
     */
    fun getRecordByLogPath(context: Context?, logPath: String): CrashRecord? {
        if (context == null) {
            return null
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)
            // When several records share the path, the first one in stored order is returned.
            return records.find { it.logPath == logPath }
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 更新 dump 上传状态
     * @param context Android Context
     * @param logPath 日志路径
     * @param uploaded 是否已上传
     * @return 是否更新成功
     */
    fun updateDumpUploadedStatus(context: Context?, logPath: String, uploaded: Boolean): Boolean {
        if (context == null) {
            log.e(TAG, "updateDumpUploadedStatus failed: context is null, logPath: $logPath")
            return false
        }

        if (logPath.isEmpty()) {
            log.e(TAG, "updateDumpUploadedStatus failed: logPath is empty")
            return false
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)

            log.e(TAG, "updateDumpUploadedStatus getJsonArrayString: $jsonString")

            val records = parseJsonArray(jsonString)

            // Only the first record with this logPath is updated. Later records with the same path
            // keep their old flag.
            val index = records.indexOfFirst { it.logPath == logPath }
            if (index >= 0) {
                val oldRecord = records[index]
                // copy replaces only dumpUploaded and keeps logPath, uuid and writeTime. The array
                // is rewritten even when the flag already had this value.
                val updatedRecord = oldRecord.copy(dumpUploaded = uploaded)
                records[index] = updatedRecord

                val newJsonString = toJsonArrayString(records)
                saveJsonArrayStringUnlocked(context, newJsonString)
                log.d(TAG, "updateDumpUploadedStatus success: logPath=$logPath, uuid=${oldRecord.uuid}, uploaded=$uploaded")
                return true
            }

            log.w(TAG, "updateDumpUploadedStatus: record not found for logPath: $logPath")
            return false
        } catch (e: Exception) {
            log.e(TAG, "updateDumpUploadedStatus failed, logPath: $logPath, uploaded: $uploaded", e)
            return false
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 获取所有已上传的记录（dumpUploaded = true）
     * 按 writeTime 从高到低排序
     * @param context Android Context
     * @return 已上传的记录列表
     */
    fun getAllUploadedRecords(context: Context?): List<CrashRecord> {
        // Keeps only records whose dumpUploaded is true, newest writeTime first. For example,
        // stored writeTimes 5 (uploaded), 9 (not uploaded) and 7 (uploaded) give [7, 5].
        // sortedByDescending is stable, so records with equal writeTime keep their stored order.
        if (context == null) {
            return emptyList()
        }

        spLock.lock()
        try {
            val res = getJsonArrayStringUnlocked(context)
            log.e(TAG, "getAllUploadedRecords res: $res")
            val records = parseJsonArray(res)
            return records
                .filter { it.dumpUploaded }
                .sortedByDescending { it.writeTime }
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 将 crash 目录下的 pending 小文件合并进 SharedPreferences 列表并删除小文件。
     */
    fun mergeNativePendingCrashRecords(context: Context?, crashDirPath: String?) {
        if (context == null) {
            log.w(TAG, "mergeNativePendingCrashRecords: context is null")
            return
        }
        // These early returns happen before the lock is taken, so listing the directory never
        // blocks other callers.
        if (crashDirPath.isNullOrEmpty()) {
            return
        }
        val dir = File(crashDirPath)
        if (!dir.isDirectory) {
            return
        }
        // listFiles returns null on an I/O error, and the elvis operator then ends the merge.
        val pendingFiles = dir.listFiles { f ->
            f.isFile &&
                f.name.startsWith(NATIVE_PENDING_PREFIX) &&
                f.name.endsWith(NATIVE_PENDING_SUFFIX)
        } ?: return
        if (pendingFiles.isEmpty()) {
            return
        }
        spLock.lock()
        try {
            val records = parseJsonArray(getJsonArrayStringUnlocked(context))
            // This set holds every logPath already stored plus every one added in this pass. It
            // deduplicates against storage and also between pending files. If two pending files
            // share a logPath, the one listed first is added; listFiles gives no guaranteed order.
            val existingPaths = records.map { it.logPath }.toMutableSet()
            var changed = false
            val parsedFiles = mutableListOf<File>()
            for (f in pendingFiles) {
                try {
                    // readText and the required getString and getLong calls throw on an unreadable
                    // file, malformed JSON or a missing key. Control then goes straight to the
                    // catch, and the file is kept.
                    val obj = JSONObject(f.readText())
                    val record = CrashRecord(
                        logPath = obj.getString("logPath"),
                        uuid = obj.getString("uuid"),
                        writeTime = obj.getLong("writeTime"),
                        dumpUploaded = obj.optBoolean("dumpUploaded", false),
                    )
                    if (record.logPath !in existingPaths) {
                        records.add(record)
                        existingPaths.add(record.logPath)
                        changed = true
                    }
                    // The pending file is marked for deletion once it parses, even when its
                    // logPath was already present, so duplicates are cleaned up too. A file that
                    // fails to parse throws before this line, stays on disk and is tried again on
                    // the next merge.
                    parsedFiles.add(f)
                } catch (e: Exception) {
                    log.e(TAG, "mergeNativePendingCrashRecords: skip ${f.name}", e)
                }
            }
            // The array is rewritten only when a new record was added. A pass where every file was
            // a duplicate or unreadable leaves the stored string untouched.
            // Pending files are deleted only after the records are stored.
            val saved = !changed || saveJsonArrayStringUnlocked(context, toJsonArrayString(records))
            // The early return skips deletion, and the finally block still releases the lock. The
            // kept files are merged again on the next call.
            if (!saved) {
                log.e(TAG, "mergeNativePendingCrashRecords: save failed, pending files kept")
                return
            }
            for (f in parsedFiles) {
                // A failed delete is only logged. On the next merge that file's logPath is already
                // stored, so it is not added again and is marked for deletion once more.
                if (!f.delete()) {
                    log.w(TAG, "mergeNativePendingCrashRecords: delete failed: ${f.absolutePath}")
                }
            }
        } finally {
            spLock.unlock()
        }
    }

    /**
     * 限制记录数量，如果超过上限则删除指定数量的旧记录
     * 先判断是否超过上限，再决定是否删除以及删除多少个
     * @param context Android Context
     * @param maxCount 最大记录数量上限
     * @return 被删除的记录的 uuid 列表，如果没有删除则返回空列表
     */
    fun limitRecordsCount(context: Context?, maxCount: Int): List<String> {
        if (context == null) {
            log.e(TAG, "limitRecordsCount failed: context is null")
            return emptyList()
        }

        // A maxCount of zero or less trims nothing and returns an empty list; it does not clear
        // the records.
        if (maxCount <= 0) {
            return emptyList()
        }

        spLock.lock()
        try {
            val jsonString = getJsonArrayStringUnlocked(context)
            val records = parseJsonArray(jsonString)

            // At or under the limit, nothing is sorted or written.
            if (records.size <= maxCount) {
                // 当前记录数量未超过上限，无需删除
                return emptyList()
            }

            // 按 writeTime 从低到高排序，删除最旧的记录，保留最后 maxCount 个最新的记录
            val sortedRecords = records.sortedBy { it.writeTime }
            // deleteCount plus maxCount equals the list size, so take and takeLast split the
            // sorted list with no overlap. For example, with 7 records and maxCount 5, the 2
            // oldest uuids are returned and the 5 newest are kept. sortedBy is stable, so records
            // with tied writeTime keep their stored order.
            val deleteCount = records.size - maxCount
            val deletedUuids = sortedRecords.take(deleteCount).map { it.uuid }
            val remainingRecords = sortedRecords.takeLast(maxCount)

            // Only the kept records are written, sorted from oldest to newest writeTime. This
            // replaces the previous stored order.
            val newJsonString = toJsonArrayString(remainingRecords)
            saveJsonArrayStringUnlocked(context, newJsonString)
            log.d(TAG, "limitRecordsCount: deleted $deleteCount records, remaining ${remainingRecords.size}")

            return deletedUuids
        } catch (e: Exception) {
            log.e(TAG, "limitRecordsCount failed, maxCount: $maxCount", e)
            return emptyList()
        } finally {
            spLock.unlock()
        }
    }
}
