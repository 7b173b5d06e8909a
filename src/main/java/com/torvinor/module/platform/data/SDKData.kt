package com.torvinor.module.platform.data

/**
 * What the SDK holds of the running game: its init switches, the signed-in user (null until a
 * login fills it) and the role the game reported.
 */
class SDKData private constructor() {
    class InitData {
        var qrEnabled: Boolean = false
    }

    val initData = InitData()

    @Volatile
    var userData: UserData? = null

    val gameData = GameData()

    companion object {
        private val instance = SDKData()

        @JvmStatic
        fun getInstance(): SDKData = instance
    }
}

/** The role the game reported: filled from the role params of enter-game, create-role, level-up and set-server-id. */
class GameData {
    var serverId: String = ""
    var roleId: String = ""
    var roleLevel: String = ""
    var serverName: String? = null
    var roleName: String? = null
}

/** The signed-in user: open id, combo token, account type, whether the play-time heartbeat runs, and the login's other fields by key. */
class UserData(
    val openId: String,
    val token: String?,
    val accountType: Int,
    val heartBeat: Boolean,
    private val data: Map<String, Any?> = emptyMap()
) {
    fun getDataByKey(key: String): Any? = data[key]
}
