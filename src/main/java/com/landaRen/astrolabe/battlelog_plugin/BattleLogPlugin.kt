/*
 * Declares a plugin with a fixed name, id 1010 and version whose lifecycle hooks do nothing.
 * Parsing the initial ACC config ignores its input and stores a default ACCBaseConfig in
 * accConfig.
 */
package com.landaren.astrolabe.battlelog_plugin

import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin

class BattleLogPlugin : BasePlugin<ACCBaseConfig>() {
    companion object {
        private const val BattleLogPlugin = "BattleLogPlugin"
    }

    override fun getNAME(): String = BattleLogPlugin
    override fun getID(): Int = 1010
    override fun getVERSION(): String = "2.55.7"

    override fun init() {
    }

    override fun destroy() {
    }

    override fun start() {
    }

    override fun stop() {
    }

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

}
