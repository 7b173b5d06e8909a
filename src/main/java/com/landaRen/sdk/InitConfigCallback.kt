package com.landaRen.sdk

import com.landaren.combo.config.ComboProdConfig
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.localhttp.LocalHttpManager

/**
 * The web module's set-up once the game's box config is in (or failed, with the last one kept):
 * the local server pages fetch the game's local files from starts.
 */
class InitConfigCallback : ComboProdConfig.IConfigReadyCallback {
    override fun whenReady(config: MutableMap<String, Any>) {
        setUp()
    }

    override fun whenFail(config: MutableMap<String, Any>) {
        setUp()
    }

    private fun setUp() {
        LocalHttpManager.instance.init(ComboApplication.getContext())
        LocalHttpManager.instance.start()
    }
}
