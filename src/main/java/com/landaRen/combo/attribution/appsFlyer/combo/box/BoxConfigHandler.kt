package com.landaren.combo.attribution.appsFlyer.combo.box

/**
 * Reads a remote switch from the box config: ENABLED or DISABLED as the server says, FAILED when
 * the config holds no such switch (it did not load).
 */
internal object BoxConfigHandler {
    const val APPSFLYER_ENABLE_KEY = "appsflyer_enable"

    enum class ConfigResult { ENABLED, DISABLED, FAILED }

    fun handleConfig(config: Map<String, Any>, key: String = APPSFLYER_ENABLE_KEY): ConfigResult {
        val value = config[key] ?: return ConfigResult.FAILED
        return if (value.toString().toBoolean()) ConfigResult.ENABLED else ConfigResult.DISABLED
    }
}
