/*
 * Publishes the engine Activity's events to java.util.Observable observers. The result events
 * store their data on the ActivityStatus constant before notifying, so observers read it from the
 * status they receive.
 */
package com.landaren.combo.framework

import android.app.Activity
import android.content.Intent
import java.util.Observable
import java.util.Observer

/**
 * Tells observers what happens to the engine Activity. ComboApplication feeds the lifecycle; the
 * Activity hands on permission and activity results.
 */
object LifecycleManager : Observable() {

    fun registerActivityObserver(observer: Observer) {
        addObserver(observer)
    }

    fun onActivityStatus(status: ActivityStatus) {
        // Without setChanged, notifyObservers would skip every observer.
        setChanged()
        notifyObservers(status)
    }

    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity?, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The data sits on the shared enum constant, so each new result replaces the previous one.
        ActivityStatus.ON_REQUEST_PERMISSION_RESULT.requestPermissionResultData =
            ActivityStatus.RequestPermissionResultData(requestCode, permissions.toList(), grantResults)
        onActivityStatus(ActivityStatus.ON_REQUEST_PERMISSION_RESULT)
    }

    @JvmStatic
    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        ActivityStatus.ON_ACTIVITY_RESULT.activityResultData = ActivityStatus.ActivityResultData(requestCode, resultCode, data)
        onActivityStatus(ActivityStatus.ON_ACTIVITY_RESULT)
    }
}
