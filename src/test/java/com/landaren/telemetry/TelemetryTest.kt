/*
 * Checks the telemetry reporting path. A report is posted over HTTP to the local game server, and
 * the outcome is handed back to the native side. The tests read that outcome from
 * TelemetryNative.completed, a queue cleared before each test, as one line of service, type,
 * status code and response body.
 */
package com.landaren.telemetry

import natives.TelemetryNative
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.GameServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val base = GameServer.start()

    @Before
    fun setUp() {
        Telemetry.initEnv(RuntimeEnvironment.getApplication(), 0, 0)
        TelemetryNative.completed.clear()
    }

    /**
     * Waits up to ten seconds for the next answer and splits it into at most four fields, so
     * spaces inside the body stay in the last one. An empty body yields an empty fourth field, as
     * in log_upload crash 404 followed by nothing.
     */
    private fun answer(): List<String> = TelemetryNative.completed.poll(10, TimeUnit.SECONDS)!!.split(" ", limit = 4)

    @Test
    fun aReportIsPostedThroughTheUrlFetcherAndItsAnswerReachesNative() {
        Telemetry.setConfig("url: $base/telemetry/kibana")
        Telemetry.startKibanaService("name: kibana")
        Telemetry.reportToKibana("login", """{"uid":7}""", 1, true)

        val (service, type, code, response) = answer()
        assertEquals(listOf("kibana", "login", "200"), listOf(service, type, code))
        // The server echoes the body length, and {"uid":7} is nine characters; the request log
        // must also hold the exact body that was posted.
        assertEquals(9, JSONObject(response).getInt("size"))
        assertEquals("login", JSONObject(response).getString("type"))
        assertTrue(GameServer.requests.any { it == """server POST /telemetry/kibana {"uid":7}""" })
    }

    @Test
    fun anErrorStatusReachesNativeWithItsCodeAndNoBody() {
        Telemetry.startLogUploadService("url: $base/no-such-route")
        Telemetry.reportToLogUpload("crash", "{}", 1, true)

        assertEquals(listOf("log_upload", "crash", "404", ""), answer())
    }
}
