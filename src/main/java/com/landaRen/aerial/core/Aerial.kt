package com.landaren.aerial.core

import com.landaren.aerial.core.impl.AerialController
import com.landaren.aerial.core.network.NetworkService
import com.landaren.aerial.core.utils.Environment
import com.landaren.aerial.core.utils.LocalStorage

/**
 * The SDK's entry: init opens the app's storage, then starts the controller, which loads the
 * upload config and collects and reports the device parameters it allows.
 */
object Aerial {
    private var controller: AerialController? = null

    @JvmStatic
    @Synchronized
    fun init(config: AerialConfig) {
        if (controller != null) return
        LocalStorage.init(config.context, config.sdkParam.appId)
        NetworkService.environment = Environment.getEnvironment(config.env, config.area)
        controller = AerialController().also { it.init(config) }
    }

    @JvmStatic
    fun doReport(params: Map<String, String>) {
        controller?.doReport(params)
    }

    @JvmStatic
    fun doReport(paramJson: String) {
        controller?.doReport(paramJson)
    }

    @JvmStatic
    fun updateProviderValue(key: String, value: String) {
        controller?.updateProviderValue(key, value)
    }

    @JvmStatic
    fun updateProviderValueInWhiteList(key: String, value: String) {
        controller?.updateProviderValueInWhiteList(key, value)
    }

    @JvmStatic
    @Synchronized
    fun disable() {
        controller?.disable()
        controller = null
    }
}
