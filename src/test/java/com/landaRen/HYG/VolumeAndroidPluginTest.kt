/*
 * Checks that VolumeAndroidPlugin reports the music stream as a fraction of its maximum, through
 * getDeviceVolume, once at registration and again on each volume broadcast naming the music
 * stream. The callback is unregistered after the test so it does not carry into the next.
 */
package com.landaRen.HYG

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VolumeAndroidPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Sends the broadcast with the changed stream as extra, then drains the main looper where the
     * receiver runs.
     */
    private fun volumeChanged(stream: Int) {
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() {
        VolumeAndroidPlugin.unregisterVolumeCallback()
    }

    @Test
    fun readsTheMusicStreamAndReportsItsChanges() {
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0)
        VolumeAndroidPlugin.initialize(app)
        // Half volume, with max / 2 rounded down before dividing: a maximum of 15 gives 7 / 15 ≈
        // 0.467.
        assertEquals((max / 2).toFloat() / max, VolumeAndroidPlugin.getDeviceVolume(), 0.001f)

        val heard = mutableListOf<Float>()
        VolumeAndroidPlugin.registerVolumeCallback { heard.add(it) }
        // The volume is already at maximum when the ring broadcast arrives, so only the stream
        // type keeps it from being reported; the music broadcast adds the 1f.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
        volumeChanged(AudioManager.STREAM_RING)
        volumeChanged(AudioManager.STREAM_MUSIC)

        // The first value comes at registration; a ring-stream broadcast is not reported.
        assertEquals(listOf((max / 2).toFloat() / max, 1f), heard)
    }
}
