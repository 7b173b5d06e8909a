/*
 * Checks that meta events logged before the start call are cached and sent once the start runs.
 * The test waits for the config fetched at startup, switches ConfigCenter to env 2 with
 * planet_global, enables meta_app_events_enable on the config server and fetches again. It then
 * resets the handler's flags and cache and initialises it afresh. @After restores env 0 with
 * planet_cn for the tests that follow.
 */
package com.landaren.combo.attribution

import android.os.Looper
import com.facebook.appevents.AppEventsLogger
import com.landaren.combo.MHYCombo
import com.landaren.combo.attribution.meta.MetaAppEventsHandler
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.config.ConfigCenter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ConfigRoutes
import server.GameServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MetaAppEventsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            GameServer.start()
        }
    }

    @After
    fun resetEnv() {
        ConfigCenter.setEnv(0, "planet_cn")
    }

    @Test
    fun anEventBeforeTheStartIsCachedAndSentAfterIt() {
        // the box config fetched at start must not land after the oversea one fetched here
        val started = CountDownLatch(1)
        ConfigCenter.prodConfig().registerConfigReadyCallback(object : ComboProdConfig.IConfigReadyCallback {
            override fun whenReady(config: Map<String, Any>) = started.countDown()
            override fun whenFail(config: Map<String, Any>) = started.countDown()
        })
        // Released by either ready or fail, with at most 15 s of waiting. The await result is not
        // checked.
        started.await(15, TimeUnit.SECONDS)
        ConfigCenter.setEnv(2, "planet_global")
        ConfigRoutes.values["meta_app_events_enable"] = true
        ConfigCenter.fetchProdConfig()
        val end = System.currentTimeMillis() + 15000
        // Polls the fetched config until the flag reads true or 15 s pass.
        while (ConfigCenter.prodConfig().config["meta_app_events_enable"] != true && System.currentTimeMillis() < end) Thread.sleep(10)
        // Clears state that earlier tests in the same JVM may have left on the handler object.
        MetaAppEventsHandler.apply { isMetaInited = false; isMetaStartInvoked = false; isMetaDisabled = false; cachedEvents.clear() }
        MetaAppEventsHandler.initMeta(RuntimeEnvironment.getApplication())
        // Cleared after initMeta, so anything logged during init is not counted. The final check
        // still filters out combo_active.
        AppEventsLogger.events.clear()

        MHYCombo.invoke("attribution_meta_log_event", """{"event_name":"level_up"}""", 1)
        MHYCombo.invoke("attribution_meta_log_custom_event", """{"event_name":"bad name!"}""", 2)
        // The custom event "bad name!" was not cached, so only level_up waits.
        assertEquals(listOf("level_up"), MetaAppEventsHandler.cachedEvents)
        assertEquals(0, AppEventsLogger.events.size)

        MHYCombo.invoke("attribution_start_meta_app_events", """{"is_gdpr_user":false}""", 3)
        MHYCombo.invoke("attribution_meta_log_custom_event", """{"event_name":"pay"}""", 4)
        // Idling runs the work posted to the main looper, where the cached events are sent.
        shadowOf(Looper.getMainLooper()).idle()
        // The cached event must reach the logger before the one logged after the start.
        assertEquals(listOf("level_up", "pay"), AppEventsLogger.events.filter { it != "combo_active" })
    }
}
