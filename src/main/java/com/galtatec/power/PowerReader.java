/*
 * Samples the battery and returns four longs: instantaneous current in microamps, voltage in
 * millivolts, a 1/0 charging flag and the raw status code. Current comes from the BatteryManager
 * property; voltage and status come from the sticky battery-changed broadcast. Both lookups catch
 * any Throwable and fall back to zero or unknown defaults, so a missing service or a failing query
 * still yields a full array.
 */
package com.galtatec.power;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerReader {
    private final Context appContext;
    private final BatteryManager batteryManager;

    public PowerReader(Context context) {
        // Holding the application context keeps the reader from pinning a shorter-lived context
        // such as an Activity passed by the caller.
        this.appContext = context.getApplicationContext();
        this.batteryManager = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
    }

    public long[] read() {
        long currentUa = readCurrentUa();
        BatteryInfo batteryInfo = readBatteryInfo();
        // The index order is the contract for callers: 0 current, 1 voltage, 2 charging flag, 3
        // status.
        return new long[]{
                currentUa,
                batteryInfo.voltageMv,
                batteryInfo.isCharging ? 1L : 0L,
                batteryInfo.status
        };
    }

    private long readCurrentUa() {
        try {
            // The system service can be absent, which gives 0 rather than a NullPointerException.
            if (batteryManager == null) {
                return 0L;
            }
            return batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private BatteryInfo readBatteryInfo() {
        BatteryInfo info = new BatteryInfo();
        info.voltageMv = 0L;
        info.isCharging = false;
        info.status = BatteryManager.BATTERY_STATUS_UNKNOWN;

        try {
            // Registering a null receiver only returns the current sticky intent, so nothing is
            // subscribed and nothing needs unregistering.
            Intent intent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent == null) {
                return info;
            }

            int voltageMv = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // A full battery also counts as charging; every other status, including unknown, gives
            // false.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            info.voltageMv = voltageMv;
            info.status = status;
            info.isCharging = isCharging;
        } catch (Throwable ignored) {
        }
        return info;
    }

    private static class BatteryInfo {
        long voltageMv;
        boolean isCharging;
        long status;
    }
}
