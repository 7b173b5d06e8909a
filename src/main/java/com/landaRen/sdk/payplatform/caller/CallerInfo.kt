package com.landaren.sdk.payplatform.caller

import com.landaren.combo.account.AccountModule
import com.landaren.combo.info.SDKInfo
import com.torvinor.module.platform.data.SDKData

/**
 * Who pays: the signed-in account, the game role and the game's client type.
 */
object CallerInfo {
    val accountId: String get() = AccountModule.accountId

    val roleId: String get() = SDKData.getInstance().gameData.roleId

    val gameClientType: Int get() = SDKInfo.getClientType()
}
