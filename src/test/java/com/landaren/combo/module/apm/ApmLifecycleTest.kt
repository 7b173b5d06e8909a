/*
 * Checks that the game activity is still counted as in the foreground and still named in the
 * memory info after another activity opens over it and closes. The engine activity is set up
 * before apm_config and apm_start, using the shared strings from ApmModuleTest. The lifecycle
 * calls then interleave in the order the platform uses when one activity covers another and goes
 * away.
 */
package com.landaren.combo.module.apm

import android.app.Activity
import com.landaren.astrolabe.memory_base.utils.MemoryUtils
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.combo.MHYCombo
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApmLifecycleTest {
    @Test
    fun theGameStaysInFrontAndNamedAfterAnSdkScreenOpensAndCloses() {
        // the engine's Activity runs before the game starts the APM
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        MHYCombo.invoke("apm_config", ApmModuleTest.CONFIG, 1)
        MHYCombo.invoke("apm_start", ApmModuleTest.START, 2)

        // The second activity is created and started before the game pauses. It resumes, then the
        // game stops. On return the SDK activity pauses, the game restarts and resumes, and only
        // then is the SDK activity stopped and destroyed.
        val sdk = Robolectric.buildActivity(Activity::class.java).create().start()
        game.pause()
        sdk.resume()
        game.stop()
        sdk.pause()
        game.restart().resume()
        sdk.stop().destroy()

        assertTrue(BaseUtils.isApplicationForeground())
        assertEquals(UnityPlayerActivity::class.java.name, MemoryUtils.getMemoryTotalInfo().pageName)
    }
}
