/*
 * Checks that the Aerial SDK's startup follows the config served by AerialRoutes and that reports
 * keep only allowed fields. start() disables any running instance, starts afresh with a launch
 * trace id and one extra-param provider, and returns the first listener event other than
 * SDK_INIT_FIRST_TIME. Uploads are matched to a start by launch_trace_id, so the three starts in
 * the single test are told apart. AerialRoutes is shared server state, set field by field before
 * each start.
 */
package com.landaren.aerial

import android.content.Context
import android.os.Build
import android.os.Looper
import com.landaren.aerial.core.Aerial
import com.landaren.aerial.core.AerialConfig
import com.landaren.aerial.core.SDKParam
import com.landaren.aerial.core.api.IAerialEventListener
import com.landaren.aerial.core.api.IExtraParamProvider
import com.landaren.aerial.core.bean.AerialEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AerialRoutes
import server.GameServer

@RunWith(RobolectricTestRunner::class)
class AerialTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            GameServer.start()
        }
    }

    /**
     * Returns silently on timeout, and callers assert on what they got.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Starts the SDK afresh with one provider outside the whitelist; answers the init event. */
    private fun start(trace: String): AerialEvent? {
        // Disabling first makes every call run a full init again, not reuse the previous instance.
        Aerial.disable()
        var result: AerialEvent? = null
        // isWhiteListEnable is false and game_channel is absent from allowedFields, yet the test
        // expects it in the params. So this provider's value bypasses the allowed-field list.
        val always = object : IExtraParamProvider {
            override fun init(context: Context) {}
            override val key = "game_channel"
            override val value = "7"
            override val isWhiteListEnable = false
        }
        Aerial.init(AerialConfig.Builder(RuntimeEnvironment.getApplication(), SDKParam("1")).launchTraceId(trace)
            .addExtraParamProvider(always)
            .addListener(object : IAerialEventListener {
                override fun onReceiveEvent(event: AerialEvent, msg: String) {
                    // The first-time event is skipped so that result ends as the success or
                    // failure of this init.
                    if (event != AerialEvent.SDK_INIT_FIRST_TIME) result = event
                }
            }).build())
        // If no event comes within 15 s, the result is null, and the caller's equality check then
        // fails.
        waitFor { result != null }
        return result
    }

    private fun uploads(trace: String) = AerialRoutes.uploads.filter { it.optString("launch_trace_id") == trace }

    @Test
    fun theConfigGatesTheSdkAndAReportCarriesOnlyTheAllowedFields() {
        AerialRoutes.interval = 0
        AerialRoutes.allowedFields = listOf("pkgname", "resolution")
        AerialRoutes.enabled = false
        assertEquals(AerialEvent.SDK_INIT_FAILED, start("off"))

        AerialRoutes.enabled = true
        // The device entry equals this device's Build.MODEL and the os_version is "*", so this
        // start must fail. The entry at the next step names another model and lets the SDK start.
        AerialRoutes.blackList = JSONArray().put(JSONObject().put("device", Build.MODEL).put("os_version", "*"))
        assertEquals(AerialEvent.SDK_INIT_FAILED, start("blacklisted"))

        AerialRoutes.blackList = JSONArray().put(JSONObject().put("device", "other").put("os_version", "*"))
        assertEquals(AerialEvent.SDK_INIT_SUCCESS, start("on"))
        Aerial.doReport("""{"level":"3","bad":1}""")
        // Waits for the launch report and the custom report of the "on" start. The extra 300 ms
        // lets any late upload from the two failed starts arrive before they are checked for
        // absence.
        waitFor { uploads("on").size == 2 }
        Thread.sleep(300)
        assertTrue(uploads("off").isEmpty() && uploads("blacklisted").isEmpty())
        // The destructuring relies on upload order: the launch report first, then the doReport
        // one.
        val (launch, custom) = uploads("on")
        assertEquals("launch", launch.getString("type"))
        val params = custom.getJSONObject("params")
        assertEquals(setOf("pkgname", "resolution", "game_channel"), params.keys().asSequence().toSet())
        assertEquals(RuntimeEnvironment.getApplication().packageName, params.getString("pkgname"))
        // Of the reported fields, only "level" survives into extras, and "bad" is dropped.
        assertEquals("""{"level":"3"}""", custom.getJSONObject("extras").toString())
        Aerial.disable()
    }
}
