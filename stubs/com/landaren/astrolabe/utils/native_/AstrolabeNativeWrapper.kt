/*
 * Stand-in for the APM's native library (it can't be had here): its chunked file upload, done in
 * Kotlin. The file goes in chunks of preferred_chunk_size MB to the APM server's apm/fileUpload
 * (url id apmServer), each chunk tried up to max_retry_count times; 0 is success, -1 failure.
 */
package com.landaren.astrolabe.utils.native_

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.event.ApmHttp
import com.landaren.astrolabe.core.event.IServiceInfo
import org.json.JSONObject
import java.io.File

object astrolabeNativeWrapper {
    fun uploadFileByChunks(paramsJson: String): Int {
        val params = JSONObject(paramsJson)
        val file = File(params.getString("file_path"))
        if (!file.isFile) return -1
        val chunkSize = params.optInt("preferred_chunk_size", 2).coerceAtLeast(1) * 1024 * 1024
        val bytes = file.readBytes()
        val chunks = maxOf(1, (bytes.size + chunkSize - 1) / chunkSize)
        val url = IServiceInfo.switchEnv(Astrolabe.getInternalArea().value) + "apm/fileUpload"
        for (i in 0 until chunks) {
            val chunk = bytes.copyOfRange(i * chunkSize, minOf(bytes.size, (i + 1) * chunkSize))
            val query = "?app_id=${params.optString("app_id")}&msg_id=${params.getString("msg_id")}&chunk=$i&chunks=$chunks&name=${file.name}"
            val sent = (0 until params.optInt("max_retry_count", 3).coerceAtLeast(1)).any {
                ApmHttp.post(url + query, chunk, "application/octet-stream")
            }
            if (!sent) return -1
        }
        return 0
    }
}
