/*
 * Part of the stand-in game server (GameServer.kt): an OSS-style object storage under /oss (the
 * endpoint to hand the uploader is <server>/oss): PUT /oss/<bucket>/<key> stores an object;
 * POST ?uploads starts a multipart upload, PUT ?partNumber&uploadId stores a part (its ETag is
 * its MD5), POST ?uploadId joins the parts the request lists after checking their ETags.
 */
package server

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object OssRoutes {
    /** The stored objects by "<bucket>/<key>". */
    val objects = ConcurrentHashMap<String, ByteArray>()
    private val uploads = ConcurrentHashMap<String, ConcurrentHashMap<Int, ByteArray>>()

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }

    fun register() {
        GameServer.route("/oss/") { request ->
            val key = request.path.removePrefix("/oss/")
            val query = request.query.split("&").filter { it.isNotEmpty() }.associate { it.substringBefore("=") to it.substringAfter("=", "") }
            val auth = request.headers["authorization"] ?: ""
            when {
                // Only the form of the credentials is checked here: an Authorization starting with
                // "OSS " and any non-empty security token pass, while OSS verifies the signature
                // and needs a token only with STS credentials.
                !auth.startsWith("OSS ") || request.headers["x-oss-security-token"].isNullOrEmpty() ->
                    GameServer.Response(403, "<Error><Code>AccessDenied</Code></Error>", "application/xml")
                request.method == "POST" && query.containsKey("uploads") -> {
                    val id = UUID.randomUUID().toString().replace("-", "")
                    uploads[id] = ConcurrentHashMap()
                    GameServer.Response(200, "<InitiateMultipartUploadResult><Key>$key</Key><UploadId>$id</UploadId></InitiateMultipartUploadResult>", "application/xml")
                }
                request.method == "PUT" && query.containsKey("partNumber") -> {
                    val parts = uploads[query["uploadId"]] ?: return@route GameServer.Response(404, "<Error><Code>NoSuchUpload</Code></Error>", "application/xml")
                    parts[query.getValue("partNumber").toInt()] = request.body
                    GameServer.Response(200, ByteArray(0), "application/xml").also { it.headers["ETag"] = "\"${md5(request.body)}\"" }
                }
                request.method == "POST" && query.containsKey("uploadId") -> {
                    val parts = uploads[query["uploadId"]] ?: return@route GameServer.Response(404, "<Error><Code>NoSuchUpload</Code></Error>", "application/xml")
                    val listed = Regex("<PartNumber>(\\d+)</PartNumber><ETag>(.*?)</ETag>").findAll(request.text)
                        .map { it.groupValues[1].toInt() to it.groupValues[2] }.toList()
                    if (listed.isEmpty() || listed.any { (n, tag) -> parts[n]?.let { "\"${md5(it)}\"" } != tag })
                        return@route GameServer.Response(400, "<Error><Code>InvalidPart</Code></Error>", "application/xml")
                    // Parts are sorted by number here, while OSS rejects a part list that is not
                    // in ascending order (InvalidPartOrder).
                    objects[key] = listed.sortedBy { it.first }.map { parts.getValue(it.first) }.reduce { a, b -> a + b }
                    uploads.remove(query["uploadId"])
                    GameServer.Response(200, "<CompleteMultipartUploadResult><Key>$key</Key></CompleteMultipartUploadResult>", "application/xml")
                }
                // A GET gets 405 here, while OSS returns the object.
                request.method == "PUT" -> {
                    objects[key] = request.body
                    GameServer.Response(200, ByteArray(0), "application/xml").also { it.headers["ETag"] = "\"${md5(request.body)}\"" }
                }
                else -> GameServer.Response(405, "<Error><Code>MethodNotAllowed</Code></Error>", "application/xml")
            }
        }
    }
}
