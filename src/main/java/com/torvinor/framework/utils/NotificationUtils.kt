/*
 * Wraps local notifications. show hands every argument to NotifyUtils and logs any Exception it
 * throws instead of passing it on to the caller. delNotification cancels through the system
 * NotificationManager, using the same id that show was given.
 */
package com.torvinor.framework.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.torvinor.module.push.NotifyUtils

/**
 * Local notifications: shown through NotifyUtils, deleted by id.
 */
object NotificationUtils {
    fun show(
        context: Context, id: Int, title: String, content: String, sound: Boolean,
        notificationSound: String, icon: String, largeIcon: String, contentIntent: PendingIntent?
    ) {
        try {
            NotifyUtils.show(context, id, title, content, sound, notificationSound, icon, largeIcon, contentIntent)
        } catch (e: Exception) {
            ComboLog.e("show notification error", e)
        }
    }

    /**
     * Only a notification shown with this exact id is removed; an id that matches nothing changes
     * nothing.
     */
    fun delNotification(context: Context, id: Int) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    }
}
