/*
 * Handles the engine's "push_*" calls. "show" posts a local notification built from the params
 * JSON, and "clear_notification" clears notifications. Any other name is answered -10 when its
 * callback index is 0 or more. invokeReturn always returns a -10 JSON naming the method.
 */
package com.torvinor.module.push

import android.app.PendingIntent
import android.content.Intent
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.interf.IPushModuleInternal
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.utils.ActivityUtils
import org.json.JSONObject

/**
 * The "push" module: local notifications here; a click on a remote push opens OpenClickActivity,
 * which sends "receive_remote_push" to the engine.
 */
object PushModule : IPushModuleInternal

/**
 * "push_*" calls of the engine.
 */
object PushComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        val context = ComboApplication.getContext()
        when (methodName) {
            "show" -> {
                // Null or malformed params fall back to an empty object, so each opt* call below
                // yields its default (0, empty string or false).
                val json = try {
                    JSONObject(params ?: "")
                } catch (e: Exception) {
                    JSONObject()
                }
                // A tap opens the game.
                val launcher = ActivityUtils.getLauncherActivity(context)
                // Without a launcher activity the notification has no content intent.
                // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. With request
                // code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent,
                // which is updated each time.
                val contentIntent = launcher?.let {
                    val intent = Intent(context, it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }
                NotifyUtils.show(
                    context,
                    json.optInt("notify_id"),
                    json.optString("title"),
                    json.optString("content"),
                    json.optBoolean("sound"),
                    json.optString("notification_sound"),
                    json.optString("icon"),
                    json.optString("large_icon"),
                    contentIntent
                )
            }
            "clear_notification" -> NotifyUtils.clearNotification(context)
            else -> if (index >= 0) InvokeCallback(index, "push_$methodName").callback(-10, "no such method: push_$methodName")
        }
    }

    override fun invokeReturn(methodName: String, params: String?): String =
        "{\"ret\":\"-10\",\"msg\":\"no such method: $methodName found in ${javaClass.name}\"}"
}
