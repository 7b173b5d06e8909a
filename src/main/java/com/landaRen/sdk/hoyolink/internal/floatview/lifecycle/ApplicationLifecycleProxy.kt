package com.landaren.sdk.hoyolink.internal.floatview.lifecycle

import android.app.Activity
import android.os.Bundle
import com.landaren.sdk.hoyolink.internal.floatview.control.FloatViewControlImpl
import java.lang.ref.WeakReference

/**
 * Follows the app's activities for one back button: the button moves onto each activity that comes
 * to the front, and the jump starts from it.
 */
internal class ApplicationLifecycleProxy(private val proxy: FloatViewControlImpl) {
    private var topActivity: WeakReference<Activity>? = null

    fun getTopActivity(): WeakReference<Activity>? = topActivity

    fun releaseTopActivity() {
        topActivity = null
    }

    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    fun onActivityStarted(activity: Activity) {}

    fun onActivityResumed(activity: Activity) {
        topActivity = WeakReference(activity)
        proxy.attachNewActivity(activity)
    }

    fun onActivityPaused(activity: Activity) {}

    fun onActivityStopped(activity: Activity) {}

    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    fun onActivityDestroyed(activity: Activity) {
        if (topActivity?.get() === activity) releaseTopActivity()
    }
}
