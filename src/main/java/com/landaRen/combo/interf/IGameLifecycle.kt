package com.landaren.combo.interf

/**
 * The game's own stages, handed to the modules that follow them.
 */
interface IGameLifecycle {
    fun onGameEnter(userId: String, region: String)

    fun onGameInitStart()

    fun onGameInitSuccess()

    fun onGameExit()

    fun onGameReconnection()
}
