package com.landaren.astrolabe.crash_plugin.attachment

import com.landaren.astrolabe.log.log
import java.io.File

object AttachmentFileOperatorTool {

    private const val TAG = "AttachmentFileOperatorTool"
    
    /**
     * Get attachment directory
     * @return File? null means directory does not exist or path is invalid
     */
    private fun getAttachmentDir(): File? {
        val attachmentPath = AttachmentFileConfig.attachmentPath

        if (attachmentPath.isNullOrEmpty()) {
            log.w(TAG, "getAttachmentDir: attachmentPath is null or empty")
            return null
        }

        return try {
            val dir = File(attachmentPath)
            when {
                !dir.exists() -> {
                    log.w(TAG, "getAttachmentDir: directory does not exist: $attachmentPath")
                    null
                }
                !dir.isDirectory -> {
                    log.w(TAG, "getAttachmentDir: path is not a directory: $attachmentPath")
                    null
                }
                else -> dir
            }
        } catch (e: Exception) {
            log.e(TAG, "getAttachmentDir: exception occurred, path: $attachmentPath", e)
            null
        }
    }

    /**
     * Find file by uuid prefix
     * @param uuid File uuid
     * @return File? null means file not found
     */
    private fun findFileByUuid(uuid: String): File? {
        // An empty prefix would match every file name, so it is rejected before any listing.
        if (uuid.isEmpty()) {
            log.w(TAG, "findFileByUuid: uuid is empty")
            return null
        }

        val attachmentDir = getAttachmentDir() ?: return null

        return try {
            // This is a prefix match, so "ab" also matches "abc.png". When several names match,
            // listFiles gives no order guarantee, so which file is returned is not fixed.
            val files = attachmentDir.listFiles { _, name ->
                name.startsWith(uuid)
            }
            files?.firstOrNull()
        } catch (e: Exception) {
            log.e(TAG, "findFileByUuid: exception occurred, uuid: $uuid", e)
            null
        }
    }

    /**
     * Batch find files by uuid prefixes
     * @param uuids uuid list to find
     * @return List<File> file list, may be empty
     */
    private fun findFilesByUuids(uuids: List<String>): List<File> {
        if (uuids.isEmpty()) {
            return emptyList()
        }

        val attachmentDir = getAttachmentDir() ?: return emptyList()

        return try {
            val uuidSet = uuids.toSet()
            // A file is listed once even if several uuids are prefixes of its name. Duplicate
            // uuids collapse in the set.
            val files = attachmentDir.listFiles { _, name ->
                uuidSet.any { uuid -> name.startsWith(uuid) }
            }
            // listFiles returns null when the directory cannot be read, which is treated as no
            // matches.
            files?.toList() ?: emptyList()
        } catch (e: Exception) {
            log.e(TAG, "findFilesByUuids: exception occurred, uuids count: ${uuids.size}", e)
            emptyList()
        }
    }

    /**
     * Delete individual file by uuid
     * @param uuid File uuid
     * @return Boolean returns whether deletion was successful
     */
    fun deleteFileByUuid(uuid: String): Boolean {
        if (uuid.isEmpty()) {
            log.w(TAG, "deleteFileByUuid: uuid is empty")
            return false
        }

        val file = findFileByUuid(uuid)
        if (file == null) {
            log.w(TAG, "deleteFileByUuid: file not found for uuid: $uuid")
            return false
        }

        return try {
            val deleted = file.delete()
            if (deleted) {
                log.d(TAG, "deleteFileByUuid success: ${file.absolutePath}")
            } else {
                log.w(TAG, "deleteFileByUuid failed: ${file.absolutePath}")
            }
            deleted
        } catch (e: Exception) {
            log.e(TAG, "deleteFileByUuid exception, uuid: $uuid", e)
            false
        }
    }

    /**
     * Batch delete files by uuid list
     * @param uuids uuid list to delete
     * @return Int deletion count
     */
    fun deleteFilesByUuids(uuids: List<String>): Int {
        if (uuids.isEmpty()) {
            return 0
        }

        val files = findFilesByUuids(uuids)
        var deletedCount = 0

        // Each file is deleted on its own, so one failure or exception does not stop the rest. The
        // count only includes files that were actually removed.
        files.forEach { file ->
            try {
                if (file.delete()) {
                    deletedCount++
                    log.d(TAG, "deleteFilesByUuids success: ${file.absolutePath}")
                } else {
                    log.w(TAG, "deleteFilesByUuids failed: ${file.absolutePath}")
                }
            } catch (e: Exception) {
                log.e(TAG, "deleteFilesByUuids exception, file: ${file.absolutePath}", e)
            }
        }

        log.d(TAG, "deleteFilesByUuids: deleted $deletedCount/${files.size} files")
        return deletedCount
    }

    /**
     * Get single file absolute path by uuid
     * @param uuid File uuid
     * @return String? Returns absolute path of file, null if file not found
     */
    fun getFilePathByUuid(uuid: String): String? {
        if (uuid.isEmpty()) {
            log.w(TAG, "getFilePathByUuid: uuid is empty")
            return null
        }

        return findFileByUuid(uuid)?.absolutePath
    }

    /**
     * Batch get file absolute paths by uuid list
     * @param uuids uuid list to query
     * @return Map<String, String> mapping from uuid to file absolute path, only returns found files
     */
    fun getFilePathsByUuids(uuids: List<String>): Map<String, String> {
        if (uuids.isEmpty()) {
            return emptyMap()
        }

        val resultMap = mutableMapOf<String, String>()
        // Each uuid triggers a separate directory listing. Duplicate uuids end up as a single key.
        uuids.forEach { uuid ->
            val filePath = getFilePathByUuid(uuid)
            if (filePath != null) {
                resultMap[uuid] = filePath
            }
        }
        return resultMap
    }

    /**
     * Get all file mappings in attachment directory
     * @return Map<String, String> mapping from uuid (extracted from filename, filename format is $uuid.$extension) to file absolute path
     */
    fun getAllFilePaths(): Map<String, String> {
        // The directory is checked again on every call, so a change to attachmentPath takes effect
        // immediately.
        val attachmentDir = getAttachmentDir() ?: return emptyMap()

        val resultMap = mutableMapOf<String, String>()
        try {
            val files = attachmentDir.listFiles()
            files?.forEach { file ->
                try {
                    // Subdirectories are ignored.
                    if (file.isFile) {
                        val fileName = file.name
                        // Extract uuid from filename (filename format is $uuid.$extension)
                        val dotIndex = fileName.indexOf('.')
                        // A dot at index 0 (a name like ".tmp") or no dot at all (-1) means there
                        // is no uuid, so the file is skipped.
                        val uuid = if (dotIndex > 0) {
                            fileName.substring(0, dotIndex)
                        } else {
                            // No uuid before an extension: skip this file
                            log.w(TAG, "getAllFilePaths: invalid file name format: $fileName")
                            return@forEach
                        }
                        // If two files share a uuid, such as "a.png" and "a.jpg", the one listed
                        // later replaces the earlier one. Listing order is not fixed.
                        resultMap[uuid] = file.absolutePath
                    }
                } catch (e: Exception) {
                    log.e(TAG, "getAllFilePaths: process file failed, path: ${file.absolutePath}", e)
                    // Continue processing other files, don't let single file exception affect others
                }
            }
        } catch (e: Exception) {
            log.e(TAG, "getAllFilePaths: listFiles failed", e)
        }

        return resultMap
    }

}
