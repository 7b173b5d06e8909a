/*
 * Checks that a font missing from the assets is downloaded from FontRoutes, stored and then used.
 * The test serves the bundled zh-cn.ttf bytes under the name ja.ttf, sets the caller language to
 * ja and starts the download. It then polls the preference that records downloads until it names
 * ja.ttf. After the file's bytes are compared, init runs again as it would on a later start, and
 * the ready path, the typeface and a TextView are checked. The finally block restores the language
 * and removes the served font.
 */
package com.landaren.combo.font

import android.os.Looper
import android.widget.TextView
import com.landaRen.support.utils.PreferenceTools
import com.landaren.combo.info.SDKInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.FontRoutes
import server.GameServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FontTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            GameServer.start()
        }
    }

    @Test
    fun aFontTheAssetsLackIsDownloadedCheckedAndAppliedFromTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        val language = SDKInfo.getCallerInfo().language
        // A real font file is served so that createTypeface can build a typeface from the
        // download.
        FontRoutes.fonts["ja.ttf"] = app.assets.open("sdk/font/zh-cn.ttf").use { it.readBytes() }
        try {
            SDKInfo.getCallerInfo().language = "ja"
            ComboFontManager.downloadFont(app, "1")
            // Allows 20 s of wall time, draining the main looper every 10 ms.
            val end = System.currentTimeMillis() + 20000
            while (!PreferenceTools.getString(app, ComboFontManager.FONT_DOWNLOAD_SP_NAME, ComboFontManager.FONT_DOWNLOAD_KEY)
                    .orEmpty().contains("ja.ttf") && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            val path = ComboFontManager.getFontParentPath(app) + "ja.ttf"
            // The stored file must match the served bytes exactly.
            assertTrue(File(path).readBytes().contentEquals(FontRoutes.fonts["ja.ttf"]))
            assertFalse(ComboFontManager.useAssetsFont)

            ComboFontManager.init(app)
            // After init, the ready-path lookup for ja returns the downloaded file.
            assertEquals(path, ComboFontManager.getFontEntirePathOnlyReady(app, "ja"))
            val typeface = ComboFontManager.createTypeface(app)
            assertNotNull(typeface)
            val view = TextView(app)
            ComboFontManager.applyFont(view, path, typeface)
            assertEquals(typeface, view.typeface)
        } finally {
            SDKInfo.getCallerInfo().language = language
            FontRoutes.fonts.remove("ja.ttf")
        }
    }
}
