/*
 * LinkBackComboDispatcher turns "hoyolink_*" calls into calls on LinkBackModule, and
 * LinkBackModule hands the button's text, link and colours to FloatViewManager. The dispatcher
 * checks for an activity and a back link before showing anything. It then reports success as soon
 * as the button has been requested. No method of this module returns a value synchronously.
 */
package com.landaren.sdk.hoyolink

import android.app.Activity
import android.net.Uri
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.interf.IHoYoLinkModuleInternal
import com.landaren.sdk.hoyolink.internal.floatview.FloatViewManager
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The "hoyolink" module: the floating button that takes the player back to the app that opened
 * the game. Colours not given come from the game's strings combo_hoyolink_back_button_*_color.
 */
object LinkBackModule : IHoYoLinkModuleInternal {
    /**
     * Only null colours are replaced by the string resources. A non-null string that is not a
     * valid colour is passed on unchanged.
     */
    override fun showBackButton(activity: Activity, buttonText: String, backUri: String, textColor: String?, bgColor: String?) {
        val res = activity.resources
        // Uri.parse does not check the text, so any non-empty back_uri is accepted here.
        FloatViewManager.show(activity, buttonText, Uri.parse(backUri),
            textColor ?: res.getString(com.landaRen.Planet.R.string.combo_hoyolink_back_button_text_color),
            bgColor ?: res.getString(com.landaRen.Planet.R.string.combo_hoyolink_back_button_bg_color))
    }

    override fun cancelBackButton() {
        // Does nothing when no button is shown.
        FloatViewManager.cancel()
    }
}

/**
 * "hoyolink_*" calls of the engine.
 */
object LinkBackComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        val callback = InvokeCallback(index, "hoyolink_$methodName")
        val json = runCatching { JSONObject(params ?: "") }.getOrDefault(JSONObject())
        when (methodName) {
            "show_back_button" -> {
                val activity = ComboApplication.getCurrentActivity()
                val uri = json.optString("back_uri")
                // An empty back_uri is refused like a missing activity, with -1, and the return
                // ends invoke.
                if (activity == null || uri.isEmpty()) return callback.callback(-1, "no activity or back_uri")
                // Empty colour strings become null, so LinkBackModule falls back to the resource
                // colours; a missing button_text is shown as "".
                LinkBackModule.showBackButton(activity, json.optString("button_text"), uri,
                    json.optString("text_color").ifEmpty { null }, json.optString("bg_color").ifEmpty { null })
                // Reported right after the button is handed to FloatViewManager, with empty data.
                callback.callbackSuccess("")
            }
            "cancel_back_button" -> {
                LinkBackModule.cancelBackButton()
                // Success is reported even when there was no button to cancel.
                callback.callbackSuccess("")
            }
            else -> if (index >= 0) callback.callback(-10, "no such method: hoyolink_$methodName")
        }
    }

    /**
     * No method is answered here, so every name gets the -10 JSON.
     */
    override fun invokeReturn(methodName: String, params: String?): String =
        "{\"ret\":\"-10\",\"msg\":\"no such method: $methodName found in ${javaClass.name}\"}"
}
