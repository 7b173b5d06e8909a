/*
 * Three static lookups, each forwarded to a helper: whether the app may post notifications, the
 * app's display name, and its launcher Activity class.
 */
package com.landaren.live;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.landaRen.support.utils.ApplicationUtils;
import com.torvinor.support.base.utils.ActivityUtils;

/**
 * What the live notification needs to know about the app.
 */
final class Util {

    static boolean checkNotification(Context context) {
        // Reflects the app-wide notification switch, not any single channel.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static String getApplicationName(Context context) {
        return ApplicationUtils.getApplicationName(context);
    }

    static Class<?> getLauncherActivity(Context context) {
        return ActivityUtils.INSTANCE.getLauncherActivity(context);
    }
}
