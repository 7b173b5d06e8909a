/*
 * Runs the download component end to end against the local game server. Each test writes a file
 * into the server's served folder, lists it in a JSON download request, and waits for the group
 * callback. The callback object keeps every per-task report in arrival order and the last group
 * report, and counts down a one-shot latch that the download helper blocks on. JUnit builds a new
 * instance for each test, so the temp install folder, the task list and the latch start empty
 * every time.
 */
package com.landaren.sophon

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.GameServer
import server.NativeRoutes
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SophonTest {
    private val base = GameServer.start()
    private val appPath = Files.createTempDirectory("sophon").toFile()
    /**
     * Holds task id and parsed report pairs in the order the per-task callback delivered them.
     * Tests read states and byte counts from it once the group callback has fired.
     */
    private val tasks = mutableListOf<Pair<String, JSONObject>>()
    private var group: JSONObject? = null
    /**
     * Counted down by the group callback, so the first group report releases download; later group
     * reports don't block anything.
     */
    private val done = CountDownLatch(1)

    private val callback = object : SophonCallback {
        override fun onGroupTaskCallback(groupId: String, taskDataStr: String) {
            group = JSONObject(taskDataStr)
            done.countDown()
        }
        override fun onSingleTaskCallback(groupId: String, taskId: String, taskDataStr: String) {
            // Adds run under the list's lock, so callbacks arriving on different threads can't
            // interleave inside add.
            synchronized(tasks) { tasks.add(taskId to JSONObject(taskDataStr)) }
        }
        override fun onGroupUploadTaskCallback(groupId: String, taskDataStr: String) {}
        override fun onSingleUploadTaskCallback(groupId: String, taskId: String, taskDataStr: String) {}
        override fun onStatusCallback(StatusDataStr: String) {}
        override fun onLogHandler(level: Int, data: String, len: Int, thread_id: Int, function_name: String) {}
    }

    @Before
    fun setUp() {
        Sophon.setCallback(callback)
        // The callback is registered before init so no report is lost. appPath is the root under
        // which each task's relative path lands, as the res/<name> checks show.
        Sophon.initEnv(RuntimeEnvironment.getApplication(), appPath.path, 0, 0)
    }

    /**
     * Each pair is an id and a file name. The name picks both the served URL and the destination
     * res/<name>, so one file maps to one task.
     */
    private fun download(vararg files: Pair<String, String>): String {
        val list = JSONArray()
        files.forEach { (id, name) -> list.put(JSONObject().put("id", id).put("url", "$base/sophon/files/$name").put("path", "res/$name")) }
        val groupId = Sophon.setDownloadList(list.toString(), null)
        // Fails the test instead of hanging if no group report arrives within ten seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return groupId
    }

    @Test
    fun downloadsAListedFileToItsPathWithProgress() {
        // 150,000 bytes cycling through all 256 byte values, large enough to draw several progress
        // reports before the finish.
        val bytes = ByteArray(150_000) { it.toByte() }
        NativeRoutes.files.mkdirs()
        File(NativeRoutes.files, "pak1.bin").writeBytes(bytes)

        val groupId = download("pak1" to "pak1.bin")

        assertTrue(groupId.isNotEmpty())
        assertArrayEquals(bytes, File(appPath, "res/pak1.bin").readBytes())
        val states = tasks.map { it.second.getString("state") }
        assertEquals("finished", states.last())
        // At least two running reports must come before the single finished one. The last report's
        // done count must equal the full 150,000 bytes.
        assertTrue(states.size >= 3 && states.dropLast(1).all { it == "running" })
        assertEquals(150_000L, tasks.last().second.getLong("done"))
        assertEquals("finished", group!!.getString("state"))
    }

    @Test
    fun aMissingFileFailsItsTaskAndTheGroupButNotTheOthers() {
        NativeRoutes.files.mkdirs()
        File(NativeRoutes.files, "small.txt").writeText("ok")

        download("gone" to "no-such-file", "small" to "small.txt")

        // The missing file fails only its own task: the other file still lands intact, while the
        // group is marked failed with a finished count of one.
        assertEquals("failed", tasks.first { it.first == "gone" }.second.getString("state"))
        assertEquals("ok", File(appPath, "res/small.txt").readText())
        assertEquals("failed", group!!.getString("state"))
        assertEquals(1, group!!.getInt("finished"))
    }
}
