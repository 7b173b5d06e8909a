/*
 * Stand-in for the OSS client SDK (not served by any registry): it speaks an OSS-style HTTP
 * protocol to the endpoint it is given (or to <combo.server>/oss when that setting is set; path-style: <endpoint>/<bucket>/<key>): PUT for an object,
 * POST ?uploads / PUT ?partNumber&uploadId / POST ?uploadId for a multipart upload; each request
 * carries the STS token and an HMAC-SHA1 signature made with the secret.
 */
package com.alibaba.sdk.android.oss

import android.content.Context
import android.util.Base64
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadResult
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.alibaba.sdk.android.oss.model.UploadPartRequest
import com.alibaba.sdk.android.oss.model.UploadPartResult
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class OSSClient(context: Context, endpoint: String, private val credentials: OSSStsTokenCredentialProvider) {
    // The setting combo.server sends every request to the stand-in storage there, whatever the endpoint.
    private val base = System.getProperty("combo.server")?.takeIf { it.isNotEmpty() }?.let { it.trimEnd('/') + "/oss" }
        ?: (if (endpoint.contains("://")) endpoint else "https://$endpoint").trimEnd('/')
    private val http = OkHttpClient()

    private class Answer(val code: Int, val body: String, val eTag: String?)

    private fun send(method: String, bucket: String, key: String, query: String, body: ByteArray): Answer {
        // Every request names the bucket in the path under base. The public OSS client by default
        // puts it in the host name as bucket.endpoint.
        val resource = "/$bucket/$key"
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        val type = "application/octet-stream"
        val toSign = "$method\n\n$type\n$date\nx-oss-security-token:${credentials.securityToken}\n$resource${if (query.isEmpty()) "" else "?$query"}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(credentials.secretKeyId.toByteArray(), "HmacSHA1")) }
        val signature = Base64.encodeToString(mac.doFinal(toSign.toByteArray()), Base64.NO_WRAP)
        val request = Request.Builder()
            .url("$base$resource${if (query.isEmpty()) "" else "?$query"}")
            .method(method, body.toRequestBody(type.toMediaType()))
            .header("Date", date)
            .header("x-oss-security-token", credentials.securityToken)
            .header("Authorization", "OSS ${credentials.accessKeyId}:$signature")
            .build()
        val answer = try {
            http.newCall(request).execute().use { Answer(it.code, it.body?.string() ?: "", it.header("ETag")) }
        } catch (e: IOException) {
            throw ClientException("request to $base failed: ${e.message}", e)
        }
        // Any non-2xx status throws a ServiceException whose message is the raw body. The public
        // client instead parses the XML error into an error code and request id.
        if (answer.code !in 200..299) throw ServiceException(answer.code, answer.body)
        return answer
    }

    fun putObject(request: PutObjectRequest): PutObjectResult {
        val answer = send("PUT", request.bucketName, request.objectKey, "", request.uploadData)
        return PutObjectResult(answer.code, answer.eTag)
    }

    fun initMultipartUpload(request: InitiateMultipartUploadRequest): InitiateMultipartUploadResult {
        val answer = send("POST", request.bucketName, request.objectKey, "uploads", ByteArray(0))
        val id = Regex("<UploadId>(.*?)</UploadId>").find(answer.body)?.groupValues?.get(1)
            ?: throw ServiceException(answer.code, "no upload id in ${answer.body}")
        return InitiateMultipartUploadResult(id)
    }

    fun uploadPart(request: UploadPartRequest): UploadPartResult {
        val answer = send("PUT", request.bucketName, request.objectKey,
            "partNumber=${request.partNumber}&uploadId=${request.uploadId}", request.partContent)
        return UploadPartResult(answer.eTag ?: throw ServiceException(answer.code, "no ETag for part ${request.partNumber}"))
    }

    fun completeMultipartUpload(request: CompleteMultipartUploadRequest): CompleteMultipartUploadResult {
        val xml = request.partETags.joinToString("", "<CompleteMultipartUpload>", "</CompleteMultipartUpload>") {
            "<Part><PartNumber>${it.partNumber}</PartNumber><ETag>${it.eTag}</ETag></Part>"
        }
        val answer = send("POST", request.bucketName, request.objectKey, "uploadId=${request.uploadId}", xml.toByteArray())
        return CompleteMultipartUploadResult(answer.code)
    }
}
