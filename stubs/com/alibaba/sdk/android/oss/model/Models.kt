/*
 * Stand-in for the OSS client SDK's requests and results (not served): the members the uploader
 * uses.
 */
package com.alibaba.sdk.android.oss.model

class PutObjectRequest(val bucketName: String, val objectKey: String, val uploadData: ByteArray)

class PutObjectResult(val statusCode: Int, val eTag: String?)

class InitiateMultipartUploadRequest(val bucketName: String, val objectKey: String)

class InitiateMultipartUploadResult(val uploadId: String)

class PartETag(val partNumber: Int, val eTag: String)

class CompleteMultipartUploadRequest(val bucketName: String, val objectKey: String, val uploadId: String, val partETags: List<PartETag>)

class CompleteMultipartUploadResult(val statusCode: Int)
