package com.landaren.astrolabe.crash_plugin.task

import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentUploadManager
import com.landaren.astrolabe.utils.ThreadPoolManager

object AttachmentUploadTask {
    /** Uploads the attachments of uploaded dumps off the calling thread. */
    fun startUpload(plugin: CrashPlugin) {
        ThreadPoolManager.instance.addTask("apm_attachment") { AttachmentUploadManager.uploadAttachment(plugin) }
    }
}
