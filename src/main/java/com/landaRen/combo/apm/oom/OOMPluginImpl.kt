package com.landaren.combo.apm.oom

import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.oom_plugin.OOMPlugin
import com.landaren.combo.module.apm.IOOMPluginListener

/** The OOM plugin; loopInterval (ms) is how often it samples the heap, 5 s when absent. */
object OOMPluginImpl : IOOMPluginListener {

    private var oomPlugin: OOMPlugin? = null

    override fun buildPlugin(param: Map<String, Any>): BasePlugin<*> =
        OOMPlugin((param["loopInterval"] as? Number)?.toLong()?.takeIf { it > 0 } ?: 5000L).also { oomPlugin = it }

    override fun start() {
        (oomPlugin ?: return).start()
    }
}
