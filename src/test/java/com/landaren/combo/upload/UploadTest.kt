/*
 * Uploads a small file, a large file, an in-memory buffer and a missing path, and checks the
 * objects the object-store routes keep. Each upload returns a JSON answer that carries its task id
 * and a success flag. The stored bytes are compared byte for byte with what was sent.
 */
package com.landaren.combo.upload

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.GameServer
import server.OssRoutes
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // The uploader is set up once for the whole class with credentials, an endpoint and
            // the bucket that the stored object keys start with.
            GameServer.start()
            UploaderInvoke.initUploader("key", "secret", "token", "oss-cn.example.com", "bucket", 1)
        }
    }

    /**
     * Fills the file with random bytes so that a byte-for-byte match proves the whole content
     * arrived, not just the right length.
     */
    private fun file(name: String, size: Int) = File(RuntimeEnvironment.getApplication().cacheDir, name)
        .apply { writeBytes(Random.nextBytes(size)) }

    @Test
    fun aSmallFileGoesInOnePutALargeOneInPartsAndAMissingOneFails() {
        val small = file("small.bin", 1000)
        // The task id given to the upload is echoed back in the answer as task_id.
        val answer = JSONObject(UploaderInvoke.uploadFile(7, small.path, "logs/small.bin")!!)
        assertEquals(true, answer.getBoolean("success"))
        assertEquals(7, answer.getInt("task_id"))
        // OssRoutes keys objects as "bucket/objectKey", so "logs/small.bin" in bucket "bucket" is
        // found under "bucket/logs/small.bin".
        assertTrue(OssRoutes.objects["bucket/logs/small.bin"]!!.contentEquals(small.readBytes()))

        // Clearing the recorded requests here means the part count below covers only the large
        // upload.
        GameServer.requests.clear()
        val large = file("large.bin", 250_000)
        assertEquals(true, JSONObject(UploaderInvoke.uploadFile(8, large.path, "logs/large.bin")!!).getBoolean("success"))
        assertTrue(OssRoutes.objects["bucket/logs/large.bin"]!!.contentEquals(large.readBytes()))
        // The 250,000-byte file is expected to go up as exactly three part requests, each carrying
        // a partNumber query parameter.
        assertEquals(3, GameServer.requests.count { it.contains("partNumber=") })

        val buffer = Random.nextBytes(150_000)
        assertEquals(true, JSONObject(UploaderInvoke.uploadBuffer(9, ByteWrapper(buffer), "logs/buffer.bin")!!).getBoolean("success"))
        assertTrue(OssRoutes.objects["bucket/logs/buffer.bin"]!!.contentEquals(buffer))

        // A path that does not exist still returns an answer, with success false, rather than
        // throwing.
        val missing = JSONObject(UploaderInvoke.uploadFile(10, "/no/such/file", "x")!!)
        assertEquals(false, missing.getBoolean("success"))
    }
}
