package com.torvinor.framework.trace

import com.landaren.combo.trace.H5LogProxy

/** The framework's own steps of the game's flow, recorded in the log service. */
object FrameworkTracker {
    const val GAME_CALL_LOGIN = "game_call_login"
    const val GAME_ENTER_GAME = "game_enter_game"

    fun log(event: String) {
        H5LogProxy.recordEvent(hashMapOf("module" to "framework", "event" to event))
    }
}
