/*
 * Builds the logback plugin from numeric params and, once it has started, routes ComboLog's output
 * into it.
 */
package com.landaren.combo.apm.logback

import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.logback_plugin.LogbackPlugin
import com.landaren.combo.module.apm.ILogbackPluginListener
import com.torvinor.framework.utils.ComboLog

/** The logback plugin, fed with the SDK's log (ComboLog) once started. */
object LogbackPluginImpl : ILogbackPluginListener {

    private var logbackPlugin: LogbackPlugin? = null

    override fun buildPlugin(param: Map<String, Any>): BasePlugin<*> {
        // Any Number subtype is accepted; a missing or non-numeric value reads as null.
        fun number(key: String) = param[key] as? Number
        // Missing values default to 0. For example, {"logLevel": 3} gives level 3 and 0 for size,
        // days and cache.
        return LogbackPlugin(number("logLevel")?.toInt() ?: 0, number("singleFileMaxSize")?.toLong() ?: 0,
            number("expiredDays")?.toInt() ?: 0, number("maxCacheSize")?.toLong() ?: 0).also { logbackPlugin = it }
    }

    override fun start() {
        val plugin = logbackPlugin ?: return
        plugin.start()
        // ComboLog is hooked up only after start; calling start before buildPlugin returns without
        // hooking anything.
        ComboLog.logback = plugin::write
    }
}
