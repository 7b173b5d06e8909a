/*
 * Stand-in for the JPush Android SDK (the vendor's push service; its client is not served here).
 * Only the member the SDK calls: the report that a push notification was opened, logged.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static void reportNotificationOpened(Context context, String msgId, byte romType) {
        Log.i("JPushInterface", "notification opened: " + msgId + " rom " + romType);
    }
}
