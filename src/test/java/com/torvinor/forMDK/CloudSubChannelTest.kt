/*
 * Runs the combo bridge's login, pay and exit calls while the cloud flag is on, reading each
 * answer from the messages the engine stub collected. The system property is set once before the
 * server starts and cleared after the class, so later test classes start without it. The cloud
 * flag is shared static state, so it is reset after every test.
 */
package com.torvinor.forMDK

import android.os.Looper
import com.landaren.combo.MHYCombo
import com.torvinor.module.platform.data.SDKData
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.GameServer
import vendor.cloudgame.CloudGameSdk

/** A start as the cloud-game sub-channel (setting combo.cloud_sub_channel=true) inside the cloud host. */
@RunWith(RobolectricTestRunner::class)
class CloudSubChannelTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startAsCloudSubChannel() {
            System.setProperty("combo.cloud_sub_channel", "true")
            GameServer.start()
        }

        @JvmStatic
        @AfterClass
        fun reset() {
            System.clearProperty("combo.cloud_sub_channel")
        }
    }

    @Before
    fun inTheCloud() {
        // Set before the activity is built, and the messages cleared after it, so nothing sent
        // during the activity's own start can be matched by call.
        CloudGameSdk.runningInCloud = true
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        UnityPlayer.messages.clear()
    }

    @After
    fun leaveTheCloud() {
        CloudGameSdk.runningInCloud = false
    }

    private fun call(name: String, params: String, index: Int): JSONObject {
        MHYCombo.invoke(name, params, index)
        // Runs work posted to the main thread so the answer is queued before it is searched.
        shadowOf(Looper.getMainLooper()).idle()
        // Each message's third element is a JSON envelope. The one whose index matches this call
        // is picked, and its data field, itself a JSON string, is parsed again. If none matches,
        // first throws and the test fails.
        val message = UnityPlayer.messages.map { JSONObject(it[2]) }.first { it.optInt("index") == index }
        return JSONObject(message.getString("data"))
    }

    @Test
    fun loginPayAndExitGoThroughTheCloudHost() {
        val login = call("login_login", "{}", 1)
        assertEquals(0, login.getInt("ret"))
        assertTrue(login.getJSONObject("data").getBoolean("guest"))
        // The guest login's open_id must also be stored as the current user's openId.
        assertEquals(login.getJSONObject("data").getString("open_id"), SDKData.getInstance().userData?.openId)

        val pay = call("login_pay", """{"product_id":"g_60","product_name":"60 Gems","amount":600,"currency":"CNY"}""", 2)
        assertEquals(-3, pay.getInt("ret"))

        // Exiting answers ret 0 and leaves the cloud SDK logged out.
        assertEquals(0, call("login_exit", "{}", 3).getInt("ret"))
        assertFalse(CloudGameSdk.isLoggedIn())
    }
}
