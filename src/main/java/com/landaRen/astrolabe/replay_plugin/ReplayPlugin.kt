package com.landaren.astrolabe.replay_plugin

import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin

/**
 * The replay plugin's place among the plugins: recording needs the APM's native library, which
 * is not here, so its hooks do nothing.
 */
class ReplayPlugin : BasePlugin<ACCBaseConfig>() {
    override fun getID() = 1009
    override fun getNAME() = "ReplayPlugin"
    override fun getVERSION() = "2.55.7"

    override fun init() {}

    override fun start() {}

    override fun stop() {}

    override fun destroy() {}

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }
}
