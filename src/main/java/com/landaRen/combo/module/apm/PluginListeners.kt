/*
 * Declares the listener contracts for the APM plugins: each builds a BasePlugin from a parameter
 * map and then starts it. The crash listener also takes custom data and drops unsent reports,
 * while the game-log and block listeners carry reports.
 */
package com.landaren.combo.module.apm

import com.landaren.astrolabe.core.plugin.BasePlugin

/*
 * The plugin kinds AstrolabePluginManager builds through listeners the SDK registers.
 */

interface ICrashPluginListener {
    fun buildPlugin(param: Map<String, Any>): BasePlugin<*>

    fun start()

    fun setCustomData(key: String, value: String)

    fun deleteUnsentReports()
}

interface IGameLogPluginListener {
    /**
     * The default empty map lets callers build it without parameters.
     */
    fun buildPlugin(param: Map<String, Any> = emptyMap()): BasePlugin<*>

    fun start()

    fun report(logType: String, stackTrace: String, title: String, isHighPriority: Boolean, customData: Map<String, String>?)
}

interface IBlockPluginListener {
    /**
     * May return null, unlike the crash and game-log builders.
     */
    fun buildPlugin(param: Map<String, Any>): BasePlugin<*>?

    fun start()

    fun report(tid: Int, dumpThreadType: Int, tag: String, duration: String, timestamp: String, customData: Map<String, String>?)
}

interface IOOMPluginListener {
    fun buildPlugin(param: Map<String, Any>): BasePlugin<*>?

    fun start()
}

interface ILogbackPluginListener {
    fun buildPlugin(param: Map<String, Any>): BasePlugin<*>?

    fun start()
}
