/*
 * Stand-in for Meta's app-events logger (an ad service, not rebuilt): each event is kept in
 * events and logged, nothing is sent.
 */
package com.facebook.appevents

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class AppEventsLogger private constructor() {
    fun logEvent(eventName: String) {
        events.add(eventName)
        Log.i("AppEventsLogger", "logEvent $eventName")
    }

    companion object {
        /** Every event logged, in order. */
        @JvmField
        val events = CopyOnWriteArrayList<String>()

        @JvmStatic
        fun newLogger(context: Context): AppEventsLogger = AppEventsLogger()
    }
}
