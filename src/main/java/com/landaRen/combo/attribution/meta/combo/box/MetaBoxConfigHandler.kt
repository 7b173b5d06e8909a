package com.landaren.combo.attribution.meta.combo.box

import com.landaren.combo.attribution.appsFlyer.combo.box.BoxConfigHandler
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.config.ConfigCenter

/**
 * The remote switch of Meta app events (box config key meta_app_events_enable), read once the box
 * config is ready; when it did not load, only a first launch enables them.
 */
internal object MetaBoxConfigHandler {
    const val META_ENABLE_KEY = "meta_app_events_enable"

    fun analyzeComboMetaConfig(
        enableInBuild: Boolean,
        isFirstActive: () -> Boolean,
        onEnabled: () -> Unit,
        onDisabled: () -> Unit
    ) {
        if (!enableInBuild) {
            onDisabled()
            return
        }
        ConfigCenter.prodConfig().registerConfigReadyCallback(object : ComboProdConfig.IConfigReadyCallback {
            override fun whenReady(config: Map<String, Any>) {
                if (BoxConfigHandler.handleConfig(config, META_ENABLE_KEY) == BoxConfigHandler.ConfigResult.ENABLED) onEnabled()
                else onDisabled()
            }

            override fun whenFail(config: Map<String, Any>) {
                when (BoxConfigHandler.handleConfig(config, META_ENABLE_KEY)) {
                    BoxConfigHandler.ConfigResult.ENABLED -> onEnabled()
                    BoxConfigHandler.ConfigResult.FAILED -> if (isFirstActive()) onEnabled() else onDisabled()
                    else -> onDisabled()
                }
            }
        })
    }
}
