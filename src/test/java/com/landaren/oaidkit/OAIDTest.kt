/*
 * Checks how the OAID module depends on its certificate file under filesDir/oaid. A stale
 * certificate is replaced by the server's copy, after which a valid OAID becomes readable. Without
 * a certificate, the raw OAID reads "error_no_cert" and the valid one reads empty. Both values are
 * read through the same invokeReturn entry that a caller would use.
 */
package com.landaren.oaidkit

import android.os.Looper
import com.landaren.combo.MHYCombo
import com.landaren.platform.oaidkit.OAIDInitializer
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.GameServer
import server.OaidRoutes
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OAIDTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            GameServer.start()
        }
    }

    @Test
    fun aCertificateWhoseMd5DiffersIsDownloadedAgainAndOpensTheOaid() {
        val app = RuntimeEnvironment.getApplication()
        // Writes placeholder text so that the file's MD5 cannot match the server's certificate,
        // which forces a new download.
        val cert = File(app.filesDir, "oaid/${OAIDModule.CERT_NAME}").apply { parentFile!!.mkdirs(); writeText("stale") }
        // Clearing the stored OAID means the loop below only ends once a fresh one has been
        // produced.
        OAIDInitializer.setOAID("")
        InitConfigReadyCallback(app).whenReady(mapOf())
        val end = System.currentTimeMillis() + 15000
        // Polls for up to 15 s and idles the main looper on each pass, because Robolectric only
        // runs posted main-thread work when the looper is idled.
        while (MHYCombo.invokeReturn("oaid_get_valid_oaid", "").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The downloaded certificate must have overwritten the stale file with the server's
        // content.
        assertEquals(OaidRoutes.cert("planet_cn"), cert.readText())
        // oaidInvalidCheck returns 0 for the OAID read back, so that value counts as valid.
        assertEquals(0, OAIDInitializer.oaidInvalidCheck(MHYCombo.invokeReturn("oaid_get_valid_oaid", "")))
    }

    @Test
    fun withoutACertificateTheOaidIsAnErrorAndNotValid() {
        File(RuntimeEnvironment.getApplication().filesDir, "oaid/${OAIDModule.CERT_NAME}").delete()
        // Initialising with null arguments and no certificate on disk takes the no-certificate
        // path straight away, so no waiting is needed.
        OAIDModule.initOAID(RuntimeEnvironment.getApplication(), null, null)
        assertEquals("error_no_cert", MHYCombo.invokeReturn("oaid_get_raw_oaid", ""))
        assertEquals("", MHYCombo.invokeReturn("oaid_get_valid_oaid", ""))
    }
}
