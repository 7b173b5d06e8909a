/*
 * Checks PowerReader.read against Robolectric's shadow battery: the current is set on
 * BatteryManager, while voltage and status come from the battery broadcast.
 */
package com.galtatec.power

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PowerReaderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun readsCurrentAndTheBatteryBroadcastAFullBatteryCountingAsCharging() {
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250_000L)
        // Sent sticky, so the intent can be read back later with no receiver waiting.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))

        // Expected order is current, voltage, a charging flag and the raw status; STATUS_FULL
        // gives flag 1, so a full battery counts as charging.
        assertArrayEquals(longArrayOf(-250_000L, 4200L, 1L, BatteryManager.BATTERY_STATUS_FULL.toLong()), PowerReader(app).read())
    }
}
