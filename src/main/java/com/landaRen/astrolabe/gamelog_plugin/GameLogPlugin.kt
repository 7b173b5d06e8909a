package com.landaren.astrolabe.gamelog_plugin

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.event.IServiceInfo
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.shenhe.ShenHeConfig
import com.landaren.astrolabe.shenhe.ShenHeManager

/**
 * The game's own error logs (engine exceptions and the like): one APM event per log, the same
 * stack sent once within DEDUP_TTL_MINUTES and then with the count of the times it came. A log of
 * high priority goes at once, the others wait for their batch (ShenHeManager, as the FPS reports).
 */
class GameLogPlugin(private val config: GameLogConfig) : BasePlugin<ACCBaseConfig>() {
    companion object {
        const val PLUGIN_ID = 1005
        const val PLUGIN_NAME = "GameLogPlugin"
        const val DEDUP_TTL_MINUTES = 10
        const val BUSINESS_ID = "gamelog_plugin"
    }

    private val dedupCache = GameLogDedupCache()

    override fun getID() = PLUGIN_ID
    override fun getNAME() = PLUGIN_NAME
    override fun getVERSION() = "2.55.7"

    override fun init() {
        val area = Astrolabe.getInternalArea().value
        ShenHeManager.getInstance().add(context ?: return, BUSINESS_ID,
            ShenHeConfig.Builder().setArea(area).setReportUrl(IServiceInfo.switchEnv(area) + "apm/dataUpload").build())
    }

    override fun start() {}

    override fun stop() {}

    override fun destroy() {}

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    fun report(logType: String, stackTrace: String, title: String, isHighPriority: Boolean, customData: Map<String, String>?) {
        val dedup = dedupCache.checkDedup(stackTrace, DEDUP_TTL_MINUTES)
        if (!dedup.shouldReport) return
        // The event is made (with the custom data of this moment) now, and sent with its batch.
        val event = GameLogEvent(this, logType, stackTrace, title, config.engineType.name, customData, dedup.triggerCount)
        ShenHeManager.getInstance().report(BUSINESS_ID, event.toJson().toString(), isHighPriority)
    }
}
