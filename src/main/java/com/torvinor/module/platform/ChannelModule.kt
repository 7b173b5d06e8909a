package com.torvinor.module.platform

import com.landaren.combo.interf.IChannelModule
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.data.UserData

/**
 * The "login" module as the other modules read it: the signed-in user and the role the game
 * reported.
 */
object ChannelModule : IChannelModule {
    override fun getLoginData(): UserData? = SDKData.getInstance().userData

    override fun getRoleId(): String = SDKData.getInstance().gameData.roleId

    override fun getServerId(): String = SDKData.getInstance().gameData.serverId
}
