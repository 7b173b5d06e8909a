/*
 * Posts a local notification with a title, text, icons, optional sound and a tap intent, and
 * clears this app's notifications. show picks a channel-based path or a pre-channel path. Both
 * paths resolve the small icon by drawable name, falling back to the app icon. Both load the large
 * icon from assets and resolve the sound from a raw resource, falling back to the default
 * notification sound. Channel id and channel name both come from the application label, so every
 * notification this class posts shares one channel.
 */
package com.torvinor.module.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.torvinor.framework.utils.ComboLog;

import java.io.IOException;
import java.io.InputStream;

public class NotifyUtils {
    /**
     * 进行显示
     */
    public static void show(Context context, int notifyID, String title, String content, boolean sound, String notificationSound, String icon, String largeIcon, PendingIntent contentIntent) throws Exception {
        // The branch follows the app's targetSdkVersion and the device's OS version, so channels
        // are used only when the app targets API 26 or higher and runs on Android 8.0 or later.
        if (isTargetSdkAtLeastO(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            showNotificationV26(context, title, content, sound, notificationSound, icon, largeIcon, contentIntent, notifyID);
        } else {
            showNotification(context, title, content, sound, notificationSound, icon, largeIcon, contentIntent, notifyID);
        }
    }

    /**
     * android8.0的通知
     */
    private static void showNotificationV26(Context context, String title, String content, boolean sound, String notificationSound, String icon, String largeIcon, PendingIntent contentIntent, int notifyID) throws Exception {
        // The channel id is the app label. If the package lookup fails it is the empty string, and
        // the later channel is created under that same id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(context))
                .setSmallIcon(getSmallIconId(icon, context))
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE);

        // Null when the asset cannot be opened or decoded, in which case the notification simply
        // has no large icon.
        Bitmap largeIconBitmap = getLargeIcon(context, largeIcon);
        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }

        // On API 26+ the channel's IMPORTANCE_HIGH, not this priority, decides how the
        // notification is shown.
        builder.setVisibility(Notification.VISIBILITY_PRIVATE).setPriority(Notification.PRIORITY_DEFAULT).setCategory(Notification.CATEGORY_MESSAGE)
                .setFullScreenIntent(null, true);

        ComboLog.d("send Notification and id is" + notifyID);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning here also skips creating the channel, so nothing is registered until a manager
        // is available.
        if (nm == null) {
            ComboLog.e("NotificationManager is null");
            return;
        }

        // Android keeps the sound and importance of a channel that already exists and only updates
        // its name. So the sound chosen below takes effect only the first time this channel id is
        // created.
        NotificationChannel notificationChannel = new NotificationChannel(getChannelId(context), getChannelName(context), NotificationManager.IMPORTANCE_HIGH);
        if(sound){
            Uri soundUri = getSound(context, notificationSound);
            if(soundUri != null){
                notificationChannel.setSound(soundUri, new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build());
            }else{
                // Reached when no raw resource matches notificationSound, including when it is
                // null or unknown.
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build());
            }
        } else {
            // A null sound makes the channel silent, while vibration is still enabled below.
            notificationChannel.setSound(null, null);
        }
        notificationChannel.enableVibration(true);
        nm.createNotificationChannel(notificationChannel);
        builder.setChannelId(getChannelId(context));
        // Only errors from posting are caught; they are logged and the caller is not told the
        // notification failed.
        try {
            nm.notify(notifyID, builder.build());
        } catch (Exception e) {
            ComboLog.e("show notification error!!,maybe icon is large", e);
        }
    }

    /**
     * 低于android8.0的通知
     */
    private static void showNotification(Context context, String title, String content, boolean sound, String notificationSound, String icon, String largeIcon, PendingIntent contentIntent, int notifyID) {
        NotificationCompat.Builder builder;

        // The builder is created without a channel id, which is fine because this path runs only
        // when channels are not used.
        builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getSmallIconId(icon, context))
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(contentIntent);

        builder.setDefaults(Notification.DEFAULT_VIBRATE);

        Bitmap largeIconBitmap = getLargeIcon(context, largeIcon);
        if (largeIconBitmap != null) {
            builder.setLargeIcon(largeIconBitmap);
        }

        builder.setVisibility(Notification.VISIBILITY_PRIVATE).setPriority(Notification.PRIORITY_DEFAULT).setCategory(Notification.CATEGORY_MESSAGE)
                .setFullScreenIntent(null, true);

        // With sound off no sound is set and the defaults hold only DEFAULT_VIBRATE, so the
        // notification vibrates silently.
        if (sound) {
            Uri soundUri = getSound(context, notificationSound);
            if (soundUri != null) {
                ComboLog.i("There is a sound named " + notificationSound);
                builder.setSound(soundUri);
            } else {
                ComboLog.i("There is not sound");
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }

        ComboLog.d("send Notification and id is" + notifyID);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            ComboLog.e("NotificationManager is null");
            return;
        }
        try {
            nm.notify(notifyID, builder.build());
        } catch (Exception e) {
            ComboLog.w("show notification error!!,maybe icon is large", e);
        }
    }

    /**
     * 获取小图标的资源ID
     */
    private static int getSmallIconId(String icon, Context context) {
        // getIdentifier returns 0 for an unknown name. For example, icon "ic_push" with no such
        // drawable yields 0, and the app's launcher icon is used instead.
        int smallIconId = 0;
        try {
            smallIconId = context.getResources().getIdentifier(icon, "drawable", context.getApplicationInfo().packageName);
        } catch (Exception e) {
            ComboLog.w("getSmallIconId error", e);
        }
        if (smallIconId == 0) {
            smallIconId = context.getApplicationInfo().icon;
        }

        return smallIconId;
    }

    /**
     * largeIcon is an asset path. The stream is closed by try-with-resources, and a missing file
     * ends as null after the IOException is printed.
     */
    private static Bitmap getLargeIcon(Context context, String largeIcon) {
        try (InputStream is = context.getAssets().open(largeIcon)) {
            Bitmap b = BitmapFactory.decodeStream(is);
            return b;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取声音资源的Uri
     */
    private static Uri getSound(Context context, String notificationSound) {
        int soundID = 0;
        try {
            soundID = context.getResources().getIdentifier(notificationSound, "raw", context.getApplicationInfo().packageName);
        } catch (Exception e) {
            ComboLog.w("getSound error", e);
        }
        ComboLog.i("soundName " + notificationSound + " id " + soundID);

        Uri uri = null;
        if (soundID != 0) {
            uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + notificationSound);
        }
        return uri;
    }

    /**
     * Because the id is the app label, changing or localizing the label produces a different
     * channel id and therefore a new channel.
     */
    public static String getChannelId(Context context) {
        return getApplicationName(context);
    }

    public static String getChannelName(Context context) {
        return getApplicationName(context);
    }

    public static String getApplicationName(Context context) {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    /**
     * Channels created by showNotificationV26 stay registered; only posted notifications are
     * removed.
     */
    public static void clearNotification(Context context) {
        // 清除本应用发出的全部通知
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * This checks the app's declared target, not the device. show combines it with SDK_INT so that
     * both must be at least 26.
     */
    private static boolean isTargetSdkAtLeastO(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int targetSdkVersion = applicationInfo.targetSdkVersion;
        return targetSdkVersion >= 26;
    }
}
