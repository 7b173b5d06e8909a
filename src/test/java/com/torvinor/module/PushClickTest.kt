/*
 * Opens OpenClickActivity the way a clicked push would. With a JSON payload as its data URI, it
 * must send a receive_remote_push event to the engine, start UnityPlayerActivity and finish.
 * Without any data, it must still start the game and finish.
 */
package com.torvinor.module

import android.content.Intent
import android.net.Uri
import com.torvinor.module.push.impl.OpenClickActivity
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushClickTest {

    @Test
    fun clickedPushReachesTheEngineAndOpensTheGame() {
        // Only this test polls messages, so only it clears the queue.
        UnityPlayer.messages.clear()
        val payload = JSONObject().put("msg_id", "42").put("rom_type", 1)
            .put("n_title", "Maintenance").put("n_content", "Servers are back").put("n_extras", "{}")
        // The whole payload travels as the intent's data URI string, not as extras.
        val click = Intent(RuntimeEnvironment.getApplication(), OpenClickActivity::class.java).setData(Uri.parse(payload.toString()))

        val activity = Robolectric.buildActivity(OpenClickActivity::class.java, click).setup().get()

        val message = JSONObject(UnityPlayer.messages.poll()!![2])
        assertEquals(-1, message.getInt("index"))
        val event = JSONObject(message.getString("data"))
        assertEquals("receive_remote_push", event.getString("name"))
        val data = event.getJSONObject("data")
        assertEquals("Maintenance", data.getString("title"))
        assertEquals("Servers are back", data.getString("content"))
        // An n_extras of "{}" is expected to come out as an empty ext string.
        assertEquals("", data.getString("ext"))
        assertEquals(UnityPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clickWithoutPayloadStillOpensTheGame() {
        val click = Intent(RuntimeEnvironment.getApplication(), OpenClickActivity::class.java)

        val activity = Robolectric.buildActivity(OpenClickActivity::class.java, click).setup().get()

        // Safe calls here mean a missing start shows up as a failed equality rather than a
        // NullPointerException.
        assertEquals(UnityPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        assertTrue(activity.isFinishing)
    }
}
