package com.torvinor.module.platform.module.ai

import android.os.Handler
import android.os.Looper
import com.torvinor.module.platform.data.SDKData
import com.landaren.combo.trace.H5LogProxy

/**
 * The play-time timer of the oversea channel: while it runs and a user is logged in with the
 * heartbeat on, it counts play time a minute at a time; it stops in the background.
 */
class AntiIndulgenceManagerV2 private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    var playedMinutes = 0
        private set
    private val tick = object : Runnable {
        override fun run() {
            if (SDKData.getInstance().userData?.heartBeat == true) {
                playedMinutes++
                H5LogProxy.recordEvent(hashMapOf("module" to "anti_indulgence", "played_minutes" to playedMinutes))
            }
            handler.postDelayed(this, 60_000L)
        }
    }

    fun stop() = handler.removeCallbacks(tick)

    fun restart() {
        stop()
        handler.postDelayed(tick, 60_000L)
    }

    companion object {
        private val instance = AntiIndulgenceManagerV2()

        @JvmStatic
        fun getInstance() = instance
    }
}
