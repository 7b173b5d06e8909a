/*
 * Runs a route trace to the loopback address and checks that the callback reports the same task id
 * that the call returned, together with the first hop's result.
 */
package com.landaren.mtr

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MTRManagerTest {
    @Test
    fun tracesALoopbackHostAndCallsBackWithItsTaskId() {
        // The callback may run on another thread, so a blocking queue hands its result to the test
        // thread.
        val results = LinkedBlockingQueue<Pair<Int, String>>()
        val id = MiHoYoMTRManager.DoMTR("127.0.0.1", 10, 3, 500f, 2, 30, object : MiHoYoMTRCallback {
            override fun MTRCallback(nTaskID: Int, strResult: String) {
                results.add(nTaskID to strResult)
            }
            // Only the trace result is checked; the URL-usage callback is left empty.
            override fun UrlUsageCallback(nTaskID: Int, strResult: String) {}
        })

        // Waits up to 10 s. If no result arrives, poll returns null and the !! fails the test.
        val (taskId, result) = results.poll(10, TimeUnit.SECONDS)!!
        assertEquals(id, taskId)
        val hop = JSONObject(result).getJSONArray("hops").getJSONObject(0)
        assertEquals("127.0.0.1", hop.getString("ip"))
        // For a loopback target, the first hop is the target itself, and all three replies counted
        // there are expected to have arrived.
        assertEquals(3, hop.getInt("received"))
    }
}
