package com.landaren.combo.framework

/**
 * Tells observers when the app goes to the background or comes back; ComboApplication counts the
 * started activities.
 */
object LifecycleObservable {

    abstract class ApplicationLifecycleCallback {
        open fun onForeground() {}

        open fun onBackground() {}
    }

    private val callbacks = mutableListOf<ApplicationLifecycleCallback>()
    private var started = 0

    fun registerApplicationObserver(callback: ApplicationLifecycleCallback) {
        callbacks.add(callback)
    }

    fun onActivityStarted() {
        if (started++ == 0) callbacks.toList().forEach { it.onForeground() }
    }

    fun onActivityStopped() {
        if (started > 0 && --started == 0) callbacks.toList().forEach { it.onBackground() }
    }
}
