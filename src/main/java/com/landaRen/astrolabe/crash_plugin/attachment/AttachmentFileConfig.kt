package com.landaren.astrolabe.crash_plugin.attachment

/**
 * The crash plugin's attachment settings: whether attachments are uploaded, the current
 * attachment's uuid, the folder of attachment files and the chunked upload's limits.
 */
object AttachmentFileConfig {
    var enableAttachmentUpload = false
    var uuid: String? = null
    var attachmentPath: String? = null
    var maxLargeFileUploadThreadCount = 1
    var maxLargeFileUploadMemSize = 10
    var maxLargeFileChunkTimeout = 15
    var maxRetryCount = 3
    var preferredChunkSize = 2
}
