package com.landaren.combo.account

/** Whether the game has asked for a login in this run: accounts are read only after it has. */
object ComboLoginManager {
    private var loginCalled = false

    @JvmStatic
    fun getLoginCalled(): Boolean? = loginCalled

    @JvmStatic
    fun setLoginCalled(called: Boolean) {
        loginCalled = called
    }
}
