package com.landaren.combo.upload

import org.json.JSONObject

/** An uploader: initUpload sets the storage and credentials, each upload answers buildReturnJson's JSON. */
interface UploadInterface {
    fun initUpload(keyId: String, secret: String, token: String, endPoint: String, bucket: String, retryCount: Int)

    fun uploadFile(taskId: Int, filePath: String, fileId: String): String

    fun uploadBuffer(taskId: Int, buffer: ByteWrapper, fileId: String): String

    fun buildReturnJson(taskId: Int, success: Boolean, fileId: String, message: String): String =
        JSONObject().put("task_id", taskId).put("success", success).put("file_id", fileId).put("message", message).toString()
}
