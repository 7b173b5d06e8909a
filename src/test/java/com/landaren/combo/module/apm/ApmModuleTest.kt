/*
 * Exercises the APM module through the MHYCombo bridge against the in-process GameServer, which
 * records each request as a line. Before each test, startApm sends apm_config and apm_start with
 * the shared strings and clears bridge messages. uploads() parses every recorded POST to
 * /apm/dataUpload as a JSON array, keeps entries with one eventName, takes their uploadContent and
 * polls until enough match. Tests mark their data with a random UUID or another unique value, so
 * reports left by earlier tests do not match.
 */
package com.landaren.combo.module.apm

import android.os.Looper
import com.landaren.astrolabe.battlelog_plugin.BattleLogPlugin
import com.landaren.astrolabe.block_plugin.BlockPlugin
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.crash_plugin.CrashPlugin
import com.landaren.astrolabe.fps_plugin.FPSPlugin
import com.landaren.astrolabe.gamelog_plugin.GameLogPlugin
import com.landaren.astrolabe.memory_plugin.MemoryPlugin
import com.landaren.astrolabe.logback_plugin.LogbackPlugin
import com.landaren.combo.MHYCombo
import com.torvinor.framework.utils.ComboLog
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.GameServer
import android.app.ActivityManager
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ApmModuleTest {
    companion object {
        /** The APM's start in every test class (it starts once a process). */
        const val CONFIG = """{"game_version":"1.2.0","symbol_id":"sym-1","user_id":"u42"}"""
        /**
         * Enables the crash, gamelog, fps, block, oom and logback plugins, with an oom loop of 100
         * and logback limits of 2048 bytes per file, 8192 in total and 7 days. Memory and
         * battle-log plugins are not requested.
         */
        const val START = """{"crash":true,"gamelog":true,"fps_monitor":true,"fps_monitor_config":{"priority":"1"},"block":true,""" +
            """"oom":true,"oom_loop_interval":100,"logback":true,"logback_config":{"log_level":4,"single_file_max_size":2048,""" +
            """"max_cache_size":8192,"expired_days":7}}"""

        @JvmStatic
        @BeforeClass
        fun startServer() {
            GameServer.start()
        }
    }

    /** The APM starts once a process; every test asks for the same plugins. */
    @Before
    fun startApm() {
        MHYCombo.invoke("apm_config", CONFIG, 1)
        MHYCombo.invoke("apm_start", START, 2)
        UnityPlayer.messages.clear()
    }

    /** The reports (uploadContent) the stand-in APM service took that match, once at least [count] came (or [waitMs] passed). */
    private fun uploads(count: Int = 1, waitMs: Long = 15000, event: String = "APMReport", match: (JSONObject) -> Boolean): List<JSONObject> {
        val end = System.currentTimeMillis() + waitMs
        while (true) {
            // Each request line reads "server POST /apm/dataUpload " followed by the body, so the
            // JSON array is the text after the path.
            val found = GameServer.requests.filter { it.startsWith("server POST /apm/dataUpload ") }
                .flatMap { line -> JSONArray(line.substringAfter("/apm/dataUpload ")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
                .filter { it.optString("eventName") == event }.map { it.getJSONObject("uploadContent") }.filter(match)
            // Returns whatever matched once the deadline passes, even fewer than count. Callers
            // that expect nothing pass a short waitMs and check emptiness or size.
            if (found.size >= count || System.currentTimeMillis() > end) return found
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun JSONObject.plugin() = getJSONObject("APMInfo").getString("PluginName")

    private fun JSONObject.data() = getJSONObject("PluginData")

    @Test
    fun startBuildsThePluginsTheConfigEnables() {
        val apm = Astrolabe.getAPM()!!
        assertNotNull(apm.getPlugin(CrashPlugin::class.java))
        assertNotNull(apm.getPlugin(GameLogPlugin::class.java))
        assertNotNull(apm.getPlugin(FPSPlugin::class.java))
        assertNull(apm.getPlugin(MemoryPlugin::class.java))
        assertNull(apm.getPlugin(BattleLogPlugin::class.java))
    }

    @Test
    fun frameTimesBecomePerSecondFpsJanksAndOneBatchReport() {
        val fps = Astrolabe.getAPM()!!.getPlugin(FPSPlugin::class.java)!!
        var now = 1_000L
        // Clock providers are in seconds: second 1000 maps to wall time 6000. Frames are counted
        // per second of this clock.
        fps.nanoTimeProvider = { now * 1_000_000_000L }
        fps.wallTimeSecProvider = { 5_000L + now }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val scene = "scene-" + UUID.randomUUID()
        MHYCombo.invoke("apm_set_fps_custom_data", JSONObject().put("note", "x".repeat(1500)).toString(), 3)
        MHYCombo.invoke("apm_fps_scene_begin", JSONObject().put("scene", scene).put("quality_level", "high").toString(), 4)
        // Four frames in second 1000 give FPS sample 4. The 100 ms frame counts as one jank at
        // 6000.
        listOf("16.6", "16.6", "16.6", "100").forEach { MHYCombo.invoke("apm_fps_on_frame_time", it, 5) }
        now = 1_001L
        // Three frames in second 1001 give sample 3. The 200 ms frame counts as one big jank at
        // 6001.
        listOf("16.6", "16.6", "200").forEach { MHYCombo.invoke("apm_fps_on_frame_time", it, 5) }
        now = 1_002L
        MHYCombo.invoke("apm_fps_on_frame_time", "16.6", 5)
        // Second 1002 has started, so the current fps is the 3 of the last completed second.
        assertEquals("3", MHYCombo.invokeReturn("apm_fps_get_current_fps", "{}"))
        MHYCombo.invoke("apm_fps_scene_end", "{}", 6)

        // The scene yields three reports, keyed by their Type: fps, jank and big_jank.
        val reports = uploads(3) { it.data().optString("Scene") == scene }.associateBy { it.data().getString("Type") }
        val fpsData = reports.getValue("fps").data()
        assertEquals("[4,3]", fpsData.getJSONArray("FPSSamples").toString())
        assertEquals(6_000L, fpsData.getLong("ReportStartTime"))
        assertEquals(6_002L, fpsData.getLong("MatchEndTime"))
        assertEquals(1, reports.getValue("jank").data().getInt("JankCount"))
        assertEquals("[6000]", reports.getValue("jank").data().getJSONArray("JankTime").toString())
        assertEquals(1, reports.getValue("big_jank").data().getInt("BigJankCount"))
        assertEquals("[6001]", reports.getValue("big_jank").data().getJSONArray("BigJankTime").toString())
        // The 1500-character custom note is cut to 1024 characters.
        assertEquals(1024, reports.getValue("fps").getJSONObject("CustomData").getString("note").length)
        // After the scene ends, the current fps reads -1.
        assertEquals("-1", MHYCombo.invokeReturn("apm_fps_get_current_fps", "{}"))
    }

    @Test
    fun gameLogSendsTheSameStackOnceAndCarriesTheGameCustomData() {
        MHYCombo.invoke("apm_set_custom_data", """{"guild":"g7"}""", 7)
        val stack = "NullReferenceException ${UUID.randomUUID()}\n  at Battle.Update()"
        val other = "IndexOutOfRange ${UUID.randomUUID()}"
        val report = { s: String -> JSONObject().put("logType", "error").put("stackTrace", s).put("title", "NRE").put("priority", 0).toString() }
        MHYCombo.invoke("apm_gamelog_report", report(stack), 8)
        MHYCombo.invoke("apm_gamelog_report", report(stack), 9)
        MHYCombo.invoke("apm_gamelog_report", report(other), 10)

        // The later stack is awaited first, which gives any duplicate of the earlier stack time to
        // arrive before it is counted.
        assertEquals(1, uploads { it.plugin() == "GameLogPlugin" && it.data().getString("StackTrace") == other }.size)
        val sent = uploads { it.plugin() == "GameLogPlugin" && it.data().getString("StackTrace") == stack }
        assertEquals(1, sent.size)
        assertEquals(1, sent[0].data().getInt("TriggerCount"))
        assertEquals("Unity", sent[0].data().getString("EngineType"))
        assertEquals("g7", sent[0].getJSONObject("CustomData").getString("guild"))
    }

    @Test
    fun javaCrashIsRecordedAndTheNextLaunchKnowsAndReportsIt() {
        val marker = "boom-" + UUID.randomUUID()
        MHYCombo.invoke("apm_crash_add_custom_key_value", """{"key":"stage","value":3}""", 11)
        assertEquals("false", MHYCombo.invokeReturn("apm_is_last_launch_crashed", "{}"))
        // The crash runs on its own thread, and join() waits for the crash handling to finish.
        thread { MHYCombo.invoke("apm_crash_in_java", marker, 12) }.join()

        // the next launch: the plugin starts again on what the crash left on disk
        val crash = Astrolabe.getAPM()!!.getPlugin(CrashPlugin::class.java)!!
        crash.init()
        crash.start()
        AstrolabePluginManager.start()

        assertEquals("true", MHYCombo.invokeReturn("apm_is_last_launch_crashed", "{}"))
        uploads { it.plugin() == "CrashPlugin" && it.data().getString("Message") == marker }
        // Waits up to 1 s for a second copy. Exactly one must exist, so a resend on the next
        // launch fails the test.
        val sent = uploads(2, 1000) { it.plugin() == "CrashPlugin" && it.data().getString("Message") == marker }
        assertEquals(1, sent.size)
        assertTrue(sent[0].data().getString("StackTrace").contains("RuntimeException: $marker"))
        // The value 3 was sent as a number and comes back as the string "3".
        assertEquals("3", sent[0].getJSONObject("CustomData").getString("stage"))
        // the APM's note of the sent report names the shipped build
        val noted = uploads(event = "APMMonitor") { it.optString("report_tag") == "reportDeviceIdMappingWithFileSize" }
        assertEquals("planet_cn-1.0.0-release", noted.first().getString("build_id"))
    }

    @Test
    fun unknownFunctionAnswersMinus10WithItsName() {
        MHYCombo.invoke("apm_no_such_call", "{}", 13)

        // startApm cleared the messages, so the oldest one is the reply to index 13.
        val message = JSONObject(UnityPlayer.messages.poll()!![2])
        assertEquals(13, message.getInt("index"))
        val data = JSONObject(message.getString("data"))
        assertEquals(-10, data.getInt("ret"))
        assertTrue(data.getString("msg").contains("no_such_call"))
    }

    /**
     * Every call uses bridge index 20. The reports are found by stack, not by index.
     */
    private fun gameLog(stack: String, priority: Int) =
        MHYCombo.invoke("apm_gamelog_report", JSONObject().put("logType", "error").put("stackTrace", stack).put("title", "T").put("priority", priority).toString(), 20)

    /**
     * single() fails if the report is missing or was sent twice.
     */
    private fun gameLogReport(stack: String) = uploads { it.plugin() == "GameLogPlugin" && it.data().getString("StackTrace") == stack }.single()

    @Test
    fun reportsCarryTheShippedGamesAppIdAndArea() {
        val stack = "E ${UUID.randomUUID()}"
        gameLog(stack, 0)

        val app = gameLogReport(stack).getJSONObject("AppInfo")
        assertEquals("1", app.getString("AppId"))
        assertEquals("cn", app.getString("Area"))
    }

    @Test
    fun theEnginesGameEnterGivesTheReportsItsRegion() {
        MHYCombo.invoke("web_on_game_enter", """{"user_id":"u42","region":"cn_qd01"}""", 21)
        val stack = "E ${UUID.randomUUID()}"
        gameLog(stack, 0)

        assertEquals("cn_qd01", gameLogReport(stack).getJSONObject("AppInfo").getString("Region"))
    }

    @Test
    fun aPriorityOneGameLogWaitsForItsBatchWithTheCustomDataOfItsTime() {
        // The low-priority log is made while stage is "early" and must not be sent within 1 s.
        // Once a priority-0 log is sent, the low one appears too, still carrying "early" while the
        // new one carries "late".
        MHYCombo.invoke("apm_set_custom_data", """{"stage":"early"}""", 22)
        val low = "Low ${UUID.randomUUID()}"
        gameLog(low, 1)
        MHYCombo.invoke("apm_set_custom_data", """{"stage":"late"}""", 23)
        assertTrue(uploads(1, 1000) { it.plugin() == "GameLogPlugin" && it.data().getString("StackTrace") == low }.isEmpty())

        val high = "High ${UUID.randomUUID()}"
        gameLog(high, 0)
        assertEquals("late", gameLogReport(high).getJSONObject("CustomData").getString("stage"))
        assertEquals("early", gameLogReport(low).getJSONObject("CustomData").getString("stage"))
    }

    @Test
    fun theGamesBlockReportAndAMainThreadStallAreReported() {
        val tag = "render-${UUID.randomUUID()}"
        // /proc/thread-self resolves to the directory of the calling thread, so its name is the
        // kernel id of the test thread. The report's stack must therefore contain this test
        // method.
        val systemThreadId = File("/proc/thread-self").canonicalFile.name.toInt()
        MHYCombo.invoke("apm_block_report", JSONObject().put("threadId", systemThreadId).put("dmpFlag", 1).put("threadTag", tag)
            .put("duration", "1200").put("timestamp", "1700000000").put("dataJson", """{"map":"m3"}""").toString(), 24)
        val block = uploads { it.plugin() == "BlockPlugin" && it.data().getString("Tag") == tag }.single()
        assertEquals("1200", block.data().getString("Duration"))
        assertEquals("1700000000", block.data().getString("Timestamp"))
        assertEquals("m3", block.getJSONObject("CustomData").getString("map"))
        assertTrue(block.data().getString("StackTrace").contains("theGamesBlockReportAndAMainThreadStallAreReported"))

        // The main looper runs for a moment before the stall, as on a device, so the stall is a new one.
        Thread.sleep(BlockPlugin.BLOCK_THRESHOLD_MS / 5)
        shadowOf(Looper.getMainLooper()).idle()
        // Stalls the main thread. The report is found by makeANR in its stack and must be of type
        // main_looper.
        MHYCombo.invoke("apm_make_anr", "", 25)
        val stall = uploads { it.plugin() == "BlockPlugin" && it.data().getString("StackTrace").contains("makeANR") }.single()
        assertEquals("main_looper", stall.data().getString("BlockType"))
    }

    @Test
    fun aHeapNearTheAppsLimitIsReported() {
        val activityManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
        // getMemoryClass is in megabytes. With the oom loop at 100 ms, the APM runs for 400 ms
        // under a huge limit, then sees 2 MB, that is 2L shl 20 = 2,097,152 bytes.
        activityManager.setMemoryClass(1_000_000)
        Thread.sleep(400)
        activityManager.setMemoryClass(2)

        val sent = uploads { it.plugin() == "OOMPlugin" && it.data().getLong("JavaHeapLimit") == 2L shl 20 }
        // Infix shl binds tighter than the comparison, so the heap used is compared with 2,097,152
        // bytes.
        assertTrue(sent.single().data().getLong("JavaHeapUsed") > 2L shl 20)
    }

    private fun logbackDir() = File(Astrolabe.getAPM()!!.getPlugin(LogbackPlugin::class.java)!!.context.filesDir, "astrolabe/logback")

    /**
     * listFiles()!! throws if the directory does not exist yet.
     */
    private fun logbackFiles() = logbackDir().listFiles()!!.toList()

    @Test
    fun logbackKeepsTheSdksLinesAtOrAboveItsLevel() {
        // A random module name makes the log line unique to this run. With log_level 4 from START,
        // the error line is written and the invoke trace line is not.
        val module = "nosuch${UUID.randomUUID().toString().take(8)}"
        MHYCombo.invoke("${module}_call", "{}", 26)

        val text = logbackFiles().joinToString("") { it.readText() }
        assertTrue(text.contains("E combo_invoke cannot found module:$module"))
        assertFalse(text.contains("combo_invoke invoke: ${module}_call"))
    }

    @Test
    fun logbackFilesStayWithinTheirSizeTotalAndAge() {
        // Last modified 8 × 86,400,000 ms ago, which is past the 7 expired days, so it must be
        // deleted.
        val expired = File(logbackDir().apply { mkdirs() }, "9999999999999.log").apply { writeText("old\n"); setLastModified(System.currentTimeMillis() - 8 * 86_400_000L) }
        // 400 lines of over 45 characters each exceed the 8192-byte total, so files must be split
        // at 2048 bytes and pruned, while the newest line is kept.
        repeat(400) { ComboLog.e("line $it ${"x".repeat(40)}") }

        val files = logbackFiles()
        assertFalse(expired.exists())
        assertTrue(files.size > 1)
        assertTrue(files.all { it.length() <= 2048 })
        assertTrue(files.sumOf { it.length() } <= 8192)
        assertTrue(files.any { it.readText().contains("line 399 ") })
    }
}
