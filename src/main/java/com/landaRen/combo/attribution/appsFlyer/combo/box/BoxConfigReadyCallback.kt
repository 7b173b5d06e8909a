/*
 * Runs successAction when the box config handler reports the config as enabled. whenReady and
 * whenFail both pass the config to BoxConfigHandler.handleConfig. whenFail also runs the action on
 * a FAILED result when AppsFlyerHandler.isFirstActive is true. Each override first checks the
 * companion's m__m and, when that reports a redirect for its index, hands the call off and
 * returns.
 */
package com.landaren.combo.attribution.appsFlyer.combo.box

import com.landaren.combo.attribution.appsFlyer.AppsFlyerHandler
import com.landaren.combo.attribution.appsFlyer.utils.AppsFlyerLogUtil
import com.landaren.combo.config.ComboProdConfig
import com.landaren.hotfix.runtime.patch.RuntimeDirector

internal class BoxConfigReadyCallback(
    private val successAction: () -> Unit
) : ComboProdConfig.IConfigReadyCallback {
    override fun whenReady(config: Map<String, Any>) {
        val director = m__m
        // When m__m is set and redirects index 0, the config goes to invocationDispatch and none
        // of the handling below runs.
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this@BoxConfigReadyCallback, config)
            return
        }

        when (BoxConfigHandler.handleConfig(config)) {
            BoxConfigHandler.ConfigResult.ENABLED -> successAction()
            // unknown 值如何处理？
            else -> {
            }
        }
    }

    override fun whenFail(config: Map<String, Any>) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this@BoxConfigReadyCallback, config)
            return
        }

        when (BoxConfigHandler.handleConfig(config)) {
            BoxConfigHandler.ConfigResult.ENABLED -> successAction()
            BoxConfigHandler.ConfigResult.FAILED -> {
                // A FAILED result still enables the action, but only on a first activation; on
                // later launches nothing happens.
                if (AppsFlyerHandler.isFirstActive) {
                    AppsFlyerLogUtil.i("AppsFlyer enabled due to first init", "box_config_load_local_failed")
                    successAction()
                }
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * Shared by all instances; whenReady checks index 0 and whenFail checks index 1.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
