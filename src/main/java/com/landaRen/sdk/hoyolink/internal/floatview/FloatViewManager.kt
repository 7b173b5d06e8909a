package com.landaren.sdk.hoyolink.internal.floatview

import android.app.Activity
import android.net.Uri
import com.landaren.sdk.hoyolink.internal.floatview.control.FloatViewControlImpl

/**
 * The one back button shown at a time; the app's activity events reach it through
 * FloatViewLifecycleCallbacks, registered with the first button.
 */
internal object FloatViewManager {
    var currentFloatViewControl: FloatViewControlImpl? = null
    private var callbacksRegistered = false

    fun show(activity: Activity, buttonText: String, backUri: Uri, textColor: String?, bgColor: String?) {
        cancel()
        if (!callbacksRegistered) {
            activity.application.registerActivityLifecycleCallbacks(FloatViewLifecycleCallbacks())
            callbacksRegistered = true
        }
        val control = FloatViewControlImpl()
        control.initConfig(activity, buttonText, backUri, textColor, bgColor)
        currentFloatViewControl = control
        control.mAppLifecycleProxy?.onActivityResumed(activity)
    }

    fun cancel() {
        currentFloatViewControl?.cancel()
        currentFloatViewControl = null
    }
}
