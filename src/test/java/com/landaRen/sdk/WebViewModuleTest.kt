/*
 * Drives the web view module through MHYCombo.invoke, as the engine does, against a local
 * GameServer, and checks what reaches the screen, the page, the engine and the log server. Engine
 * messages collect in UnityPlayer.messages, cleared in setUp so each test sees only its own, and
 * each event carries its call's index. Work posted to the main looper needs an idle before
 * checking; log uploads and config fetches go over the network, so those tests poll with a
 * deadline.
 */
package com.landaRen.sdk

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.landaren.combo.MHYCombo
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.GameServer
import server.WebRoutes

@RunWith(RobolectricTestRunner::class)
class WebViewModuleTest {
    /**
     * Base URL that the started GameServer answers on.
     */
    private lateinit var server: String
    private lateinit var activity: UnityPlayerActivity

    @Before
    fun setUp() {
        server = GameServer.start()
        activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        UnityPlayer.messages.clear()
    }

    /** The web view events the engine got at index, as {name, event, url}. */
    private fun events(index: Int) = UnityPlayer.messages.map { JSONObject(it[2]) }.filter { it.getInt("index") == index }
        .map { JSONObject(it.getString("data")) }

    /**
     * Depth-first search for the first WebView under the decor view, null once it has been
     * removed.
     */
    private fun webView(root: View = activity.window.decorView): WebView? = when (root) {
        is WebView -> root
        is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { webView(root.getChildAt(it)) }
        else -> null
    }

    private fun load(name: String, url: String, index: Int): WebView {
        // The index given here is the one the page's later events carry, including show and close.
        MHYCombo.invoke("web_load", JSONObject().put("name", name).put("url", url).put("user_agent", "game-ua").toString(), index)
        shadowOf(Looper.getMainLooper()).idle()
        return webView()!!
    }

    @Test
    fun loadedPageShowsAndClosesWithTheEngineTold() {
        val url = "$server/web/page/notice"
        val webView = load("notice", url, 7)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertEquals("game-ua", webView.settings.userAgentString)
        // web_load keeps the page hidden: the web view's parent stays GONE until web_show.
        assertEquals(View.GONE, (webView.parent as View).visibility)

        MHYCombo.invoke("web_show", """{"name":"notice"}""", 8)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, (webView.parent as View).visibility)
        MHYCombo.invoke("web_close", """{"name":"notice"}""", 9)
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(webView())
        // Both events come under the load's index 7, not under 8 and 9 of web_show and web_close.
        assertEquals(listOf("show", "close"), events(7).map { it.getString("event") })
        assertEquals(url, events(7).last().getString("url"))
    }

    @Test
    fun pageBridgeCallsAnswerThroughTheirCallback() {
        val webView = load("bridge", "$server/web/page/bridge", 1)
        // Sets the volume the page reads back with getGameVolume below, expected as 40.
        MHYCombo.invoke("web_set_web_view_volume", """{"volume":40}""", 2)
        // The registered JsInterface is called directly, as page script would through postMessage.
        val page = shadowOf(webView).getJavascriptInterface("ComboJSInterface") as com.torvinor.support.basewebview.js.JsInterface

        fun answer(message: String): JSONObject {
            page.postMessage(message)
            shadowOf(Looper.getMainLooper()).idle()
            // The answer is the last script evaluated once the posted call has run, of the form
            // show({...}).
            val script = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(script, script.startsWith("show("))
            return JSONObject(script.removePrefix("show(").removeSuffix(")"))
        }

        val memory = answer("""{"type":"getMemory","data":{},"callback":"show"}""")
        assertEquals(0, memory.getInt("code"))
        // getMemory reads the free heap at call time, so any positive value passes.
        assertTrue(memory.getJSONObject("data").getLong("availableJavaHeapMemory") > 0)
        val volume = answer("""{"type":"getGameVolume","callback":"show"}""")
        assertEquals(40, volume.getJSONObject("data").getInt("volume"))
        // An unknown type still gets an answer, code -1, through the same callback.
        assertEquals(-1, answer("""{"type":"noSuchBridge","callback":"show"}""").getInt("code"))
    }

    /**
     * Finds the uploaded webview_activity_page log for one stage by event_id.
     */
    private fun logged(stage: Int): JSONObject? =
        GameServer.requests.filter { it.startsWith("server POST /combo/log/report ") }
            .map { JSONObject(it.substringAfter("/combo/log/report ")) }
            .firstOrNull { it.optString("event_name") == "webview_activity_page" && it.getInt("event_id") == stage }

    @Test
    fun activityPageTrackingLogsStartAndFinish() {
        val webView = load("activity", "$server/web/page/act?activity_id=a7", 3)
        val client = shadowOf(webView).webViewClient
        // Only the second start has an activity_id, so a single event_id 1 record is expected.
        client.onPageStarted(webView, "$server/web/page/plain", null)
        client.onPageStarted(webView, "$server/web/page/act?activity_id=a7", null)
        client.onPageFinished(webView, "$server/web/page/act?activity_id=a7")

        val end = System.currentTimeMillis() + 15000
        // Logs are uploaded off the test thread, so the server's requests are polled for up to 15
        // s.
        while ((logged(1) == null || logged(2) == null) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("a7", logged(1)?.getString("activity_id"))
        assertEquals("a7", logged(2)?.getString("activity_id"))
        // Matching the raw JSON with the comma after the 1 keeps event_id 10 or 11 from counting.
        assertEquals(1, GameServer.requests.count { it.contains("\"event_name\":\"webview_activity_page\"") && it.contains("\"event_id\":1,") })
        // Engine events are sent for every page start, with or without an activity id.
        assertEquals(listOf("page_started", "page_started", "page_finished"), events(3).map { it.getString("event") })
    }

    @Test
    fun innerWebViewNeedsTheAbTestAndNoBlockedDevice() {
        // ab_test lists a1 and a2 for the inner web view; an empty model list blocks no device.
        WebRoutes.configs["ab_test"] = JSONObject("""{"activity_ids":["a1","a2"]}""")
        WebRoutes.configs["block_device"] = JSONObject().put("models", org.json.JSONArray())
        // Before web_on_game_init_start the configs are not loaded, so even a listed activity is
        // refused.
        assertEquals("false", MHYCombo.invokeReturn("web_can_open_use_inner_web_view", """{"activity_id":"a1"}"""))
        MHYCombo.invoke("web_on_game_init_start", "", 4)
        val end = System.currentTimeMillis() + 15000
        while (MHYCombo.invokeReturn("web_can_open_use_inner_web_view", """{"activity_id":"a1"}""") != "true" &&
            System.currentTimeMillis() < end) Thread.sleep(20)

        assertEquals("true", MHYCombo.invokeReturn("web_can_open_use_inner_web_view", """{"activity_id":"a1"}"""))
        // a3 is missing from the list and is refused, while an empty activity_id is allowed.
        assertEquals("false", MHYCombo.invokeReturn("web_can_open_use_inner_web_view", """{"activity_id":"a3"}"""))
        assertEquals("true", MHYCombo.invokeReturn("web_can_open_use_inner_web_view", """{"activity_id":""}"""))
    }

    @Test
    fun closedWebViewLeavesNoTimerThread() {
        // Frame-rate timer threads are named FPSCount; those alive before the load are subtracted
        // so only this load's timer counts.
        fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name == "FPSCount" && it.isAlive }.toSet()
        val before = timerThreads()
        load("timer", "$server/web/page/plain", 5)
        MHYCombo.invoke("web_close", """{"name":"timer"}""", 6)
        shadowOf(Looper.getMainLooper()).idle()

        val end = System.currentTimeMillis() + 5000
        // A closed timer thread may take a moment to end, so the check waits up to 5 s.
        while ((timerThreads() - before).isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(emptySet<Thread>(), timerThreads() - before)
    }
}
