/*
 * Sends numbered state commands to a live notification service. init stores a Context and three
 * strings, then asks Util.checkNotification whether to enable the feature. startLive,
 * updateProgress, showFinish and stopLive each send state 1, 2, 3 or 4 to LiveService as an
 * Intent. Each command is dropped when init was not called or returned false.
 */
package com.landaren.live;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

public final class LiveManager {

    private static Context mContext;
    /**
     * Starts false, so every command is a no-op until init succeeds. This also stops a null
     * mContext from being used before init.
     */
    private static boolean enableNotification = false;

    /**
     * Must run before the command methods. Its return value is the flag that gates them all.
     */
    public static boolean init(Context context, String title, String content, String finishContent) {
        mContext = context;
        LiveConfig.title = title;
        LiveConfig.content = content;
        LiveConfig.finishContent = finishContent;
        enableNotification = Util.checkNotification(mContext);
        return enableNotification;
    }

    public static void startLive() {
        if (enableNotification) {
            Intent intent = new Intent(mContext, LiveService.class);
            // LiveService reads the "state" extra to tell the commands apart: 1 start, 2 progress,
            // 3 finish, 4 stop.
            intent.putExtra("state", 1);
            try {
                // A failed start is printed and swallowed, so callers never see an exception and
                // the command is simply lost.
                ContextCompat.startForegroundService(mContext, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void updateProgress(double progress) {
        if (enableNotification) {
            Intent intent = new Intent(mContext, LiveService.class);
            intent.putExtra("state", 2);
            // Sent as a double, so the service must read it with a double getter.
            intent.putExtra("notification_progress", progress);
            Log.d("combo-live", "update:" + progress);
            try {
                ContextCompat.startForegroundService(mContext, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void showFinish() {
        if (enableNotification) {
            Intent intent = new Intent(mContext, LiveService.class);
            intent.putExtra("state", 3);
            Log.d("combo-live", "show finish");
            try {
                ContextCompat.startForegroundService(mContext, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopLive() {
        if (enableNotification) {
            Intent intent = new Intent(mContext, LiveService.class);
            // The stop command is also sent through startForegroundService, so the service
            // receives it like any other state.
            intent.putExtra("state", 4);
            try {
                ContextCompat.startForegroundService(mContext, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
