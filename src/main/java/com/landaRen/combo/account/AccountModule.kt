package com.landaren.combo.account

import com.torvinor.module.platform.data.SDKData

/**
 * The signed-in account as the other modules read it: the login module fills type and id, the
 * role level is the one the game last reported.
 */
object AccountModule {
    @Volatile
    var accountType: String = ""

    @Volatile
    var accountId: String = ""

    val roleLevel: String get() = SDKData.getInstance().gameData.roleLevel
}
