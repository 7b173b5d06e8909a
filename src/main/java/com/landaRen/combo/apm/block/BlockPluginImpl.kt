/*
 * Builds the APM block plugin, keeps that instance, and forwards start and report to it.
 */
package com.landaren.combo.apm.block

import com.landaren.astrolabe.block_plugin.BlockPlugin
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.combo.module.apm.IBlockPluginListener

/** The block plugin; enableArm64Fp and monitorType choose native unwinding, which this build has not. */
object BlockPluginImpl : IBlockPluginListener {

    /**
     * Set only by buildPlugin; until then, start and report return without doing anything.
     */
    private var blockPlugin: BlockPlugin? = null

    /**
     * The param map is ignored, and each build replaces the instance kept before.
     */
    override fun buildPlugin(param: Map<String, Any>): BasePlugin<*> = BlockPlugin().also { blockPlugin = it }

    override fun start() {
        (blockPlugin ?: return).start()
    }

    override fun report(tid: Int, dumpThreadType: Int, tag: String, duration: String, timestamp: String, customData: Map<String, String>?) {
        (blockPlugin ?: return).report(tid, dumpThreadType, tag, duration, timestamp, customData)
    }
}
