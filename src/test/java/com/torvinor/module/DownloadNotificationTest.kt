/*
 * Drives the download notifications through MHYCombo.invoke calls and checks the shadow
 * NotificationManager after each step. deliver() replays every recorded service start into one
 * LiveService, so the start and progress calls are read from notification 101 and the finish call
 * from notification 102. The test then expects the service to have stopped itself.
 */
package com.torvinor.module

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.landaren.combo.MHYCombo
import com.landaren.live.LiveService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadNotificationTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Lazy, so it is created once on first use and every delivered intent reaches the same service
     * object across all three steps.
     */
    private val service by lazy { Robolectric.buildService(LiveService::class.java).create().get() }

    /** Android hands each intent the SDK started the service with to the running service. */
    private fun deliver() {
        // nextStartedService removes the intent it returns, so the loop ends once every recorded
        // start has been consumed.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            service.onStartCommand(intent, 0, 1)
        }
    }

    /**
     * toString on a null extra gives the text "null", so a missing extra fails the assertion
     * rather than throwing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun startProgressAndFinishShowInTheNotificationManager() {
        MHYCombo.invoke("download_start_live", "{\"title\":\"Update\",\"content\":\"Fetching resources\"}", 1)
        deliver()
        var live = notifications.getNotification(101)
        assertEquals("Update", live.text(Notification.EXTRA_TITLE))
        assertEquals("Fetching resources", live.text(Notification.EXTRA_TEXT))

        MHYCombo.invoke("download_update_progress", "{\"title\":\"Update\",\"content\":\"42%\",\"progress\":0.42}", 2)
        deliver()
        live = notifications.getNotification(101)
        assertEquals("42%", live.text(Notification.EXTRA_TEXT))
        // The progress is sent as the fraction 0.42 and is expected back as 42 in EXTRA_PROGRESS.
        assertEquals(42, live.extras.getInt(Notification.EXTRA_PROGRESS))

        MHYCombo.invoke("download_show_download_finish_notice", "{\"title\":\"Update\",\"content\":\"Ready to play\"}", 3)
        deliver()
        val done = notifications.getNotification(102)
        assertEquals("Update", done.text(Notification.EXTRA_TITLE))
        assertEquals("Ready to play", done.text(Notification.EXTRA_TEXT))
        assertEquals(true, shadowOf(service).isStoppedBySelf)
    }
}
