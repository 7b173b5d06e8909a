/*
 * Hands the notice module the level-up params and the server id.
 */
package com.landaren.combo.interf

interface INoticeInternal {
    fun levelUp(params: String)

    fun setServerID(serverId: String)
}
