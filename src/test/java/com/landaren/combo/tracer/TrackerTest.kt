/*
 * Checks that tracked events reach the log service with the current role and account filled in.
 * The test sets the role and account, records a user-behaviour event and a pay event, then reads
 * both back. It reads them from the report requests that GameServer records, rather than from the
 * tracker itself.
 */
package com.landaren.combo.tracer

import com.landaren.combo.MHYCombo
import com.landaren.combo.account.AccountModule
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.trace.MDKTracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.GameServer

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    /**
     * Polls for up to 15 s because the report can arrive after the tracking call returns. On each
     * pass it keeps only log-report requests, parses the JSON body after the path and returns the
     * first one with a matching event_name. If none arrives before the deadline it fails the test.
     */
    private fun logged(eventName: String): JSONObject {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            GameServer.requests.filter { it.startsWith("server POST /combo/log/report ") }
                .map { JSONObject(it.substringAfter("/combo/log/report ")) }
                .firstOrNull { it.optString("event_name") == eventName }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no $eventName event reached the log service")
    }

    @Test
    fun trackedEventsReachTheLogServiceWithTheRoleAndAccount() {
        GameServer.start()
        // The role and account must be set before the events are logged, because the assertions
        // expect both events to carry them.
        SDKData.getInstance().gameData.roleId = "1001"
        SDKData.getInstance().gameData.roleLevel = "12"
        AccountModule.accountId = "42"
        ComboTracker.logUserBehavior(ComboTrackerEvent("external_ua_v2", 1), SDKData.getInstance().gameData.roleId,
            MHYCombo.accountModule()?.accountType ?: "", MHYCombo.accountModule()?.accountId ?: "", hashMapOf("ua_env" to 0))
        // No role is passed here, yet the pay event is expected to report role_id "1001", so the
        // tracker must fill it in from the game data set above.
        MDKTracker.tracePay(2, 14, hashMapOf("fail_code" to -3))

        val ua = logged("external_ua_v2")
        // The event name and parameters passed to logUserBehavior come back as flat fields beside
        // module and event_id, with ua_env copied from the extra map.
        assertEquals(listOf("user_behavior", 1, "1001", "42", 0),
            listOf(ua.get("module"), ua.get("event_id"), ua.get("role_id"), ua.get("account_id"), ua.get("ua_env")))
        val pay = logged("pay")
        assertEquals(listOf(14, 2, -3, "1001"), listOf(pay.get("stage"), pay.get("pay_plat"), pay.get("fail_code"), pay.get("role_id")))
        // roleLevel was only set on the SDK's game data, so this checks that AccountModule reads
        // its value from there.
        assertEquals("12", AccountModule.roleLevel)
    }
}
