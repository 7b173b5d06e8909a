/*
 * Exercises shared network pieces against GameServer, with four extra routes registered once for
 * the class: a fixed order-create reply, an echo of the posted JSON, a retcode -101 refusal and an
 * HTTP 503. The tests cover ConfigCenter URL lookup, ComboNetClient callback routing,
 * ReportInterceptor alarms and field removal, and the attempt counts of RetryWithDelay. @After
 * returns ConfigCenter to env 0 with planet_cn because one test switches to planet_global.
 */
package com.landaren.combo.common

import android.os.Looper
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.rxadapter.RetryWithDelay
import com.landaRen.support.http.OkhttpHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.landaren.combo.net.rxadapter.HttpException
import rx.Observable
import server.GameServer
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SharedServicesTest {
    companion object {
        lateinit var base: String

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // start() returns the server's base URL, which the route URLs below are built on.
            base = GameServer.start()
            GameServer.route("/combo/pay/order/create") { GameServer.Response(200, """{"retcode":0,"data":{"order_id":"7","amount":600,"price_tier":"t6"}}""") }
            // Re-serialises the posted body under data.got, so the callback receives exactly what
            // was sent.
            GameServer.route("/test/echo") { r -> GameServer.Response(200, """{"retcode":0,"message":"OK","data":{"got":${JSONObject(r.text)}}}""") }
            GameServer.route("/test/refuse") { GameServer.Response(200, """{"retcode":-101,"message":"refused"}""") }
            GameServer.route("/test/broken") { GameServer.Response(503, "down") }
        }
    }

    @After
    fun resetEnv() {
        ConfigCenter.setEnv(0, "planet_cn")
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The type the callback's data is parsed into. got holds the posted fields.
     */
    class Echo(val got: Map<String, Any>)

    @Test
    fun urlIdsResolveToTheServerTheSettingNames() {
        /**
         * The getFont id must resolve to the local server's base plus its path.
         */
        assertEquals("$base/combo/font/list", ConfigCenter.currentConfig().url("getFont"))
        /**
         * An unknown id yields null from optUrl, not an exception.
         */
        assertEquals(null, ConfigCenter.currentConfig().optUrl("noSuchId"))
        assertTrue(ConfigCenter.loadConfig(2, "planet_global").isOversea)
    }

    @Test
    fun responseDataReachesTheCallbackAndARefusalTheFailurePath() {
        var echo: Echo? = null
        ComboNetClient.default().requestUrl("$base/test/echo").withRequestConfig { it.post(mapOf("a" to "b")) }
            .enqueue(object : ComboResponseCallback<Echo>() {
                override fun onSuccess(result: Echo?) { echo = result }
                override fun onFailure(errCode: Int, t: Throwable) {}
            })
        var refused: Int? = null
        var broken: Int? = null
        // Pairs each path with the variable its failure code is stored in, so one loop drives both
        // failing calls.
        listOf("refuse" to { c: Int -> refused = c }, "broken" to { c: Int -> broken = c }).forEach { (path, set) ->
            ComboNetClient.default().requestUrl("$base/test/$path").enqueue(object : ComboResponseCallback<Echo>() {
                override fun onSuccess(result: Echo?) {}
                override fun onFailure(errCode: Int, t: Throwable) { set(errCode) }
            })
        }
        waitFor { echo != null && refused != null && broken != null }
        assertEquals("b", echo!!.got["a"])
        // A refusal reports the server's retcode, while an HTTP failure reports the status code.
        assertEquals(-101, refused)
        assertEquals(503, broken)
    }

    private fun report(interceptor: ReportInterceptor, url: String, body: String = "{}") {
        // Copies the shared client with its interceptors removed and adds only the one under test.
        // execute() runs the call synchronously on the test thread, so reports are filled by the
        // time it returns.
        OkhttpHelper.client().newBuilder().apply { interceptors().clear() }.addInterceptor(interceptor).build()
            .newCall(Request.Builder().url(url).post(body.toRequestBody("application/json".toMediaType())).build())
            .execute().close()
    }

    @Test
    fun serverErrorsRaiseAnAlarmAndPayAnswersLoseTheirAmounts() {
        val reports = mutableListOf<Map<String, Any>>()
        val interceptor = object : ReportInterceptor() {
            override fun callbackReport(reportDataMap: Map<String, Any>) { reports.add(HashMap(reportDataMap)) }
        }
        report(interceptor, "$base/test/broken")
        // A 503 gives exactly one report, with the status code as the string "503".
        assertEquals("503", reports.single()["network_status_code"])
        report(interceptor, "$base/test/echo")
        // A successful echo adds no report.
        assertEquals(1, reports.size)

        ConfigCenter.setEnv(2, "planet_global")
        report(interceptor, ConfigCenter.currentConfig().url("createOrder"))
        // The reply for the createOrder URL keeps order_id but loses amount and price_tier in the
        // reported data.
        val data = JSONObject(reports.last()["network_data"].toString()).getJSONObject("data")
        assertEquals("7", data.getString("order_id"))
        assertFalse(data.has("amount") || data.has("price_tier"))
    }

    private fun attempts(error: Throwable): Int {
        val count = AtomicInteger()
        // defer increments the counter on every subscription, including each retry. onErrorReturn
        // turns the final error into "", so the blocking single() returns instead of throwing.
        Observable.defer { count.incrementAndGet(); Observable.error<String>(error) }
            .retryWhen(RetryWithDelay()).onErrorReturn { "" }.toBlocking().single()
        return count.get()
    }

    private fun http(code: Int) = HttpException(code, "")

    @Test
    fun retriesThriceOnIoErrorsOnceOnServerErrorsAndNeverOn429() {
        // Attempts are one plus the retries: an IOException gives 4 attempts (3 retries), HTTP 503
        // gives 2 (1 retry) and HTTP 429 gives 1 (none).
        assertEquals(4, attempts(IOException("reset")))
        assertEquals(2, attempts(http(503)))
        assertEquals(1, attempts(http(429)))
    }
}
