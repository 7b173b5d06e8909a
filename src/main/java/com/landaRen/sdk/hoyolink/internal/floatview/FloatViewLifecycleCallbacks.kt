/*
 * Receives every Activity lifecycle event and forwards it to the lifecycle proxy of the float view
 * control currently held by FloatViewManager. Both the control and its proxy are read fresh on
 * each event. When either is null, the event is silently dropped. Because
 * FloatViewControlImpl.cancel clears its proxy, a cancelled control stops receiving events even
 * while it is still held as current.
 */
package com.landaren.sdk.hoyolink.internal.floatview

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class FloatViewLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The proxy is looked up again on each call rather than cached, so switching or cancelling
        // the control takes effect on the very next event.
        FloatViewManager.currentFloatViewControl?.mAppLifecycleProxy?.onActivityCreated(
            activity,
            savedInstanceState
        )
    }

    override fun onActivityStarted(activity: Activity) {
        FloatViewManager.currentFloatViewControl?.mAppLifecycleProxy?.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        FloatViewManager.currentFloatViewControl?.mAppLifecycleProxy?.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        FloatViewManager.currentFloatViewControl?.mAppLifecycleProxy?.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        FloatViewManager.currentFloatViewControl?.mAppLifecycleProxy?.onActivityStopped(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        FloatViewManager.currentFloatViewControl?.mAppLifecycleProxy?.onActivitySaveInstanceState(
            activity,
            outState
        )
    }

    override fun onActivityDestroyed(activity: Activity) {
        FloatViewManager.currentFloatViewControl?.mAppLifecycleProxy?.onActivityDestroyed(activity)
    }
}
