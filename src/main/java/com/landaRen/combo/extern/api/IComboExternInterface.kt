package com.landaren.combo.extern.api

import android.app.Application

/**
 * A module that lives outside the combo framework and is registered with ExternModulesManager.
 */
interface IComboExternInterface {
    fun init(context: Application, comboExternContext: IComboExternContext)

    fun onGameInitStart()

    fun onGameInitSuccess()

    fun onGameEnter(userId: String, region: String)

    fun onGameExit()

    fun onGameReconnection()

    fun setLanguage(lang: String)

    fun setEnvironment(env: Int)
}
