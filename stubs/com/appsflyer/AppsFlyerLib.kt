/*
 * Stand-in for the AppsFlyer attribution SDK (an ad/attribution service, not rebuilt): start marks
 * it started and each logged event is kept in events and logged, nothing is sent.
 */
package com.appsflyer

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class AppsFlyerLib private constructor() {
    var started = false
        private set

    /** The events logged since start, as (name, values). */
    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

    fun start(context: Context) {
        started = true
    }

    fun logEvent(context: Context, eventName: String, eventValues: Map<String, Any?>?) {
        if (!started) return
        events.add(eventName to (eventValues ?: emptyMap()))
        Log.i("AppsFlyerLib", "logEvent $eventName $eventValues")
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
