/*
 * Uploads a file or an in-memory byte array to an OSS bucket and reports the outcome as a JSON
 * string built by buildReturnJson. Data up to PART_SIZE bytes goes up as one put, and larger data
 * goes up as a multipart upload. initUpload must run first, because it creates the client and sets
 * the bucket and retry count that both upload paths read. uploadFile and uploadBuffer check their
 * input, choose a path by size and hand bytes or a stream to simpleUpload or deliverPartUpload.
 * Both paths wrap the upload in an Observable that is retried and subscribed on the calling
 * thread, log the outcome through H5LogProxy and return the captured JSON.
 */
package com.landaren.combo.upload.cn

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest
import com.alibaba.sdk.android.oss.model.PartETag
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.alibaba.sdk.android.oss.model.UploadPartRequest
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.upload.ByteWrapper
import com.landaren.combo.upload.UploadInterface
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.jvm.internal.Ref
import rx.Observable

/**
 * Each instance holds one client; calling initUpload again replaces the client, bucket and retry
 * count for all later uploads.
 */
internal class OSSUploader : UploadInterface {

    companion object {
        /**
         * Every method and every lambda in the upload paths checks this first; while it is null,
         * or isRedirect is false for that index, the local code runs.
         */
        @JvmField
        var m__m: RuntimeDirector? = null

        // 分块大小，超过该大小的数据分块上传
        const val PART_SIZE = 1024 * 100
    }

    // oss client实例
    @JvmField
    var client: OSSClient? = null

    // 重试次数
    @JvmField
    var retry: Long = 0

    // 存储桶
    @JvmField
    var bucketName: String = ""

    override fun buildReturnJson(taskId: Int, success: Boolean, fileId: String, message: String): String {
        val invoker = m__m
        if (invoker?.isRedirect(5) == true) {
            return invoker.invocationDispatch(
                5,
                this,
                taskId,
                success,
                fileId,
                message
            ) as String
        }

        // When not redirected, the default body from UploadInterface builds the JSON.
        return super.buildReturnJson(taskId, success, fileId, message)
    }

    override fun initUpload(keyId: String, secret: String, token: String, endPoint: String, bucket: String, retryCount: Int) {
        val invoker = m__m
        if (invoker?.isRedirect(0) == true) {
            invoker.invocationDispatch(
                0,
                this,
                keyId,
                secret,
                token,
                endPoint,
                bucket,
                retryCount
            )
            return
        }

        client = OSSClient(
            ComboApplication.getContext(),
            endPoint,
            OSSStsTokenCredentialProvider(keyId, secret, token)
        )
        bucketName = bucket
        // Widened to Long because Observable.retry takes a long count; 0 means a single attempt
        // with no retry.
        retry = retryCount.toLong()
    }

    @Throws(ClientException::class, ServiceException::class, IOException::class)
    override fun uploadFile(taskId: Int, filePath: String, fileId: String): String {
        val invoker = m__m
        if (invoker?.isRedirect(1) == true) {
            return invoker.invocationDispatch(
                1,
                this,
                taskId,
                filePath,
                fileId
            ) as String
        }

        val file = File(filePath)
        // A missing file yields a failure JSON rather than an exception.
        if (!file.exists()) {
            return buildReturnJson(
                taskId,
                false,
                fileId,
                "file is not exist."
            )
        }

        // The comparison is strictly greater, so a file of exactly 102400 bytes still goes through
        // simpleUpload, while one of 102401 bytes goes through the multipart path.
        return if (file.length() > PART_SIZE) {
            // deliverPartUpload closes this stream before it returns, and also when starting the
            // multipart upload fails.
            deliverPartUpload(taskId, FileInputStream(file), fileId)
        } else {
            // readBytes loads the whole file into memory for the single put; at the size check it
            // held at most PART_SIZE bytes.
            simpleUpload(
                taskId,
                PutObjectRequest(bucketName, fileId, file.readBytes()),
                fileId
            )
        }
    }

    @Throws(ClientException::class, ServiceException::class)
    override fun uploadBuffer(taskId: Int, buffer: ByteWrapper, fileId: String): String {
        val invoker = m__m
        if (invoker?.isRedirect(2) == true) {
            return invoker.invocationDispatch(
                2,
                this,
                taskId,
                buffer,
                fileId
            ) as String
        }

        // An empty array is answered with a failure JSON instead of uploading an empty object.
        if (buffer.data.isEmpty()) {
            return buildReturnJson(
                taskId,
                false,
                fileId,
                "buffer is empty."
            )
        }

        return if (buffer.data.size > PART_SIZE) {
            // A ByteArrayInputStream is used so that reset() in the part loop goes back to offset
            // 0 on every retry.
            deliverPartUpload(taskId, ByteArrayInputStream(buffer.data), fileId)
        } else {
            simpleUpload(
                taskId,
                PutObjectRequest(bucketName, fileId, buffer.data),
                fileId
            )
        }
    }

    // 数据大小<=100kb时一次性上传，失败时按retry次数重试
    private fun simpleUpload(taskId: Int, request: PutObjectRequest, fileId: String): String {
        val invoker = m__m
        if (invoker?.isRedirect(3) == true) {
            return invoker.invocationDispatch(
                3,
                this,
                taskId,
                request,
                fileId
            ) as String
        }

        // Ref.ObjectRef is a mutable holder that the subscriber lambdas can write to; it starts as
        // a failure JSON, so any path that never sets it still reports failure.
        val returnValue = Ref.ObjectRef<String>()
        returnValue.element = buildReturnJson(
            taskId,
            false,
            fileId,
            "upload failed"
        )

        // No scheduler is set, so create and both subscriber callbacks run on the calling thread
        // inside subscribe, and returnValue is settled by the time the method returns.
        // retry(retry) resubscribes after each onError up to retry times; with retry = 2 the put
        // runs at most three times, and only the last error reaches the error callback.
        Observable
            .create<String> {
                val invoker = m__m
                if (invoker?.isRedirect(6) == true) {
                    invoker.invocationDispatch(
                        6,
                        null,
                        this,
                        request,
                        taskId,
                        fileId,
                        it
                    )
                    return@create
                }

                // A null client gives a null result, which is handled the same way as a non-200
                // response.
                val result: PutObjectResult? = client?.putObject(request)

                // Any status other than HTTP 200 is signalled as an error, so that retry runs this
                // block again.
                if (result != null && result.statusCode == 200) {
                    it.onNext(buildReturnJson(taskId, true, fileId, ""))
                } else {
                    it.onError(Exception("network error"))
                }
            }
            .retry(retry)
            .let {
                // On success an event of type simple is recorded and the JSON from onNext becomes
                // the return value.
                val onUploaded: (String) -> Unit = { str ->
                    H5LogProxy.recordEvent(
                        mapOf(
                            "module" to "upload", "file" to fileId,
                            "result" to true, "taskId" to taskId, "type" to "simple"
                        )
                    )
                    returnValue.element = str
                }
                it.subscribe({ str ->
                    val invoker = m__m
                    if (invoker?.isRedirect(7) == true) {
                        invoker.invocationDispatch(
                            7,
                            null,
                            onUploaded,
                            str
                        )
                        return@subscribe
                    }

                    onUploaded(str)
                }, { error ->
                    val invoker = m__m
                    if (invoker?.isRedirect(8) == true) {
                        invoker.invocationDispatch(
                            8,
                            null,
                            fileId,
                            taskId,
                            returnValue,
                            this,
                            error
                        )
                        return@subscribe
                    }

                    // 上传失败日志上报
                    H5LogProxy.recordEvent(
                        mapOf(
                            "module" to "upload", "file" to fileId,
                            "result" to false, "taskId" to taskId, "type" to "simple",
                            "reason" to error.message
                        )
                    )
                    // If the error has no message, return@subscribe leaves the initial "upload
                    // failed" JSON in place.
                    returnValue.element = buildReturnJson(
                        taskId,
                        false,
                        fileId,
                        error.message ?: return@subscribe
                    )
                })
            }

        return returnValue.element
    }

    // 大数据分块上传，每次读取一块上传
    @Throws(ClientException::class, ServiceException::class)
    private fun deliverPartUpload(
        taskId: Int,
        inputStream: InputStream,
        fileId: String
    ): String {
        val invoker = m__m
        if (invoker?.isRedirect(4) == true) {
            return invoker.invocationDispatch(
                4,
                this,
                taskId,
                inputStream,
                fileId
            ) as String
        }

        // Same default-failure holder as in simpleUpload, read after the synchronous subscribe has
        // finished.
        val returnValue = Ref.ObjectRef<String>()
        returnValue.element = buildReturnJson(
            taskId,
            false,
            fileId,
            "upload failed"
        )

        // With a null client the whole block is skipped, and the method closes the stream and
        // returns the default failure JSON.
        client?.let { ossClient ->
            // 初始化请求参数
            val req = InitiateMultipartUploadRequest(bucketName, fileId)
            // The upload id is fetched once, outside the Observable, so every retry sends its
            // parts under the same id. If fetching it fails, the stream is closed and the
            // exception goes back to the caller.
            val uploadId = try {
                ossClient.initMultipartUpload(req).uploadId
            } catch (e: Exception) {
                try {
                    inputStream.close()
                } catch (ignored: Exception) {
                    // 关闭失败时忽略
                }
                throw e
            }

            Observable
                .create<String> {
                    val invoker = m__m
                    if (invoker?.isRedirect(10) == true) {
                        invoker.invocationDispatch(
                            10,
                            null,
                            inputStream,
                            this,
                            uploadId,
                            fileId,
                            ossClient,
                            taskId,
                            it
                        )
                        return@create
                    }

                    // A retry reads the data again from its start.
                    if (inputStream is FileInputStream) inputStream.channel.position(0) else inputStream.reset()
                    // partETags, the buffer and the part counter are created fresh on each
                    // attempt, so a retry numbers its parts from 1 again and sends only the ETags
                    // of that attempt.
                    val partETags: ArrayList<PartETag> = ArrayList()
                    // One PART_SIZE buffer is reused for every read.
                    val buffer = ByteArray(PART_SIZE)
                    var pos = 0
                    var i = 1

                    while (true) {
                        // read can return fewer than PART_SIZE bytes; pos holds the count actually
                        // read, and -1 ends the loop.
                        pos = inputStream.read(buffer)
                        if (pos == -1) {
                            break
                        }

                        UploadPartRequest().apply {
                            bucketName = this@OSSUploader.bucketName
                            this.uploadId = uploadId
                            objectKey = fileId
                            // Part numbers start at 1 and rise by one per read. A 250000-byte file
                            // read in full chunks becomes parts 1, 2 and 3 of 102400, 102400 and
                            // 45200 bytes. A short read is trimmed with copyOf(pos), while a full
                            // read passes the buffer itself.
                            partNumber = i++
                            partContent = if (pos == PART_SIZE) buffer else buffer.copyOf(pos)
                        }.also { uploadPartRequest ->
                            ossClient.uploadPart(uploadPartRequest).also { uploadPartResult ->
                                partETags.add(
                                    PartETag(uploadPartRequest.getPartNumber(), uploadPartResult.getETag())
                                )
                            }
                        }
                    }

                    // 按分块序号排序后再合并
                    val comparePartNumber: (PartETag, PartETag) -> Int = { o1, o2 ->
                        o1.partNumber - o2.partNumber
                    }
                    // The comparator subtracts part numbers, so part 3 against part 1 gives 2 and
                    // part 1 sorts first; the completion request gets the list in ascending order.
                    partETags.sortWith(Comparator { o1, o2 ->
                        val invoker = m__m
                        if (invoker?.isRedirect(9) == true) {
                            return@Comparator invoker.invocationDispatch(
                                9,
                                null,
                                comparePartNumber,
                                o1,
                                o2
                            ) as Int

                        }

                        comparePartNumber(o1, o2)
                    })

                    // Completing with the collected ETags joins the uploaded parts into the object
                    // named by fileId.
                    val result = CompleteMultipartUploadRequest(
                        bucketName,
                        fileId,
                        uploadId,
                        partETags
                    ).let { completeMultipartUploadRequest ->
                        ossClient.completeMultipartUpload(completeMultipartUploadRequest)
                    }

                    // A non-200 status becomes an error, so retry rewinds the stream and runs the
                    // whole part loop again.
                    if (result.statusCode == 200) {
                        it.onNext(buildReturnJson(taskId, true, fileId, ""))
                    } else {
                        it.onError(Exception("network error"))
                    }
                }
                .retry(retry)
                .let {
                    // Same logging and result capture as in simpleUpload, with type multi.
                    val onUploaded: (String) -> Unit = { str ->
                        H5LogProxy.recordEvent(
                            mapOf(
                                "module" to "upload", "file" to fileId,
                                "result" to true, "taskId" to taskId, "type" to "multi"
                            )
                        )
                        returnValue.element = str
                    }
                    it.subscribe({ str ->
                        val invoker = m__m
                        if (invoker?.isRedirect(11) == true) {
                            invoker.invocationDispatch(
                                11,
                                null,
                                onUploaded,
                                str
                            )

                            return@subscribe
                        }

                        onUploaded(str)
                    }, { error ->
                        val invoker = m__m
                        if (invoker?.isRedirect(12) == true) {
                            invoker.invocationDispatch(
                                12,
                                null,
                                fileId,
                                taskId,
                                returnValue,
                                this,
                                error
                            )

                            return@subscribe
                        }

                        // 分块上传失败日志上报
                        H5LogProxy.recordEvent(
                            mapOf(
                                "module" to "upload",
                                "file" to fileId, "result" to false, "taskId" to taskId,
                                "type" to "multi", "reason" to error.message
                            )
                        )
                        // An error without a message keeps the default failure JSON.
                        error.message?.let { errorMessage ->
                            returnValue.element = buildReturnJson(
                                taskId,
                                false,
                                fileId,
                                errorMessage
                            )
                        }
                    })
                }
        }

        // The stream is closed only after subscribe has returned, because the Observable ran on
        // this thread; a failure to close does not change the returned result.
        try {
            inputStream.close()
        } catch (e: Exception) {
            // 关闭失败时忽略
        }
        return returnValue.element
    }
}
