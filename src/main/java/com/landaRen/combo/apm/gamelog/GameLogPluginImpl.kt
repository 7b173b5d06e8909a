/*
 * Builds the game-log plugin for the detected engine and routes start and report calls to the
 * latest built instance. Until buildPlugin has run, those calls are dropped without error.
 */
package com.landaren.combo.apm.gamelog

import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.gamelog_plugin.EngineType
import com.landaren.astrolabe.gamelog_plugin.GameLogConfig
import com.landaren.astrolabe.gamelog_plugin.GameLogPlugin
import com.landaren.combo.module.apm.IGameLogPluginListener

object GameLogPluginImpl: IGameLogPluginListener {

    /**
     * Volatile so that start and report on other threads see the instance written by the
     * synchronized build.
     */
    @Volatile
    private var gamelogPlugin: GameLogPlugin? = null


    @Synchronized
    override fun buildPlugin(param: Map<String, Any>): BasePlugin<*> {
        // The engine is Unreal only when a context exists and is not a Unity environment; a null
        // context falls back to Unity.
        val engineType = APMGameLogModule.comboExternContext?.let { if (it.isUnityEnv()) EngineType.Unity else EngineType.Unreal } ?: EngineType.Unity
        val cfg = GameLogConfig.Builder()
            .setEngineType(engineType)
            .build()
        return GameLogPlugin(cfg).also { gamelogPlugin = it }
    }

    override fun start() {
        (gamelogPlugin ?: return).start()
    }

    /**
     * Reports made before a plugin exists are discarded, not queued.
     */
    override fun report(
        logType: String,
        stackTrace: String,
        title: String,
        isHighPriority: Boolean,
        customData: Map<String, String>?
    ) {
        (gamelogPlugin ?: return).report(logType, stackTrace, title, isHighPriority, customData)
    }

}
