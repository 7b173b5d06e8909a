/*
 * Keeps the Application given to init and a lifecycle tracker on it: started activities are
 * counted for the foreground test and the last resumed activity's class name is kept. The
 * preference, service and callback accessors go through that application and give null or do
 * nothing before init.
 */
package com.landaren.astrolabe.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

/**
 * The APM's hold on the app: its activities (front page, foreground), preferences and services.
 */
object BaseUtils {
    private var app: Application? = null
    /**
     * Volatile for readers on other threads; the tracker's callbacks change it.
     */
    @Volatile private var startedCount = 0
    @Volatile private var currentActivityName: String? = null

    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {
            startedCount++
        }
        override fun onActivityResumed(activity: Activity) {
            // Not cleared on pause or stop, so it still names the last page after the app goes to
            // the background.
            currentActivityName = activity.javaClass.name
        }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {
            // An activity started before init is never counted, so the count stops at 0.
            startedCount = (startedCount - 1).coerceAtLeast(0)
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** Registered before any plugin's callbacks, so they see the count already moved. */
    fun init(application: Application) {
        // A second init moves the tracker to the new application instead of counting twice; the
        // count and page name are not reset.
        app?.unregisterActivityLifecycleCallbacks(tracker)
        app = application
        application.registerActivityLifecycleCallbacks(tracker)
    }

    fun isApplicationForeground() = startedCount > 0

    fun registerActivityLifecycleCallbacks(callbacks: Application.ActivityLifecycleCallbacks) {
        app?.registerActivityLifecycleCallbacks(callbacks)
    }

    fun unregisterActivityLifecycleCallbacks(callbacks: Application.ActivityLifecycleCallbacks) {
        app?.unregisterActivityLifecycleCallbacks(callbacks)
    }

    fun getSPImpl(): SharedPreferences? = app?.getSharedPreferences("astrolabe_sp", Context.MODE_PRIVATE)

    fun getCurrentActivityName(): String? = currentActivityName

    fun getActivityManager(): ActivityManager? = app?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
}
