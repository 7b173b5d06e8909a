/*
 * Keeps a shared map of collected device values and provider values, and params returns a copy of
 * it. init has to run first, so the providers are set before onConfigChanged filters them.
 * onConfigChanged fills the map on a new thread and calls onReady from that thread. updateCache
 * can write any key at any time. appId and area are only stored here, for the reporter to read.
 */
package com.landaren.aerial.core.impl.collect

import android.content.Context
import com.landaren.aerial.core.api.IExtraParamProvider
import com.landaren.aerial.core.impl.AerialController
import com.landaren.aerial.core.param.CollectPiece
import com.landaren.aerial.core.param.isInvalid
import com.landaren.aerial.core.param.piece.AudioVolumePiece
import com.landaren.aerial.core.param.piece.PackageNamePiece
import com.landaren.aerial.core.param.piece.ScreenBrightnessPiece
import com.landaren.aerial.core.param.piece.UserAgentPiece
import com.landaren.aerial.core.param.util.DeviceUtil
import com.landaren.aerial.core.param.util.NetworkParamUtil
import com.landaren.aerial.core.utils.LogUtil
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Collects the device parameters the config allows (all of them when it allows all), plus the
 * host's providers, and keeps them for the reports. Providers without the whitelist flag are
 * always collected.
 */
internal class AerialParamCenter {
    /**
     * A ConcurrentHashMap, because the collect thread writes to it while updateCache and params
     * may run on other threads. It rejects null values, so only non-null results are stored.
     */
    private val cache = ConcurrentHashMap<String, String>()
    private var providers: List<IExtraParamProvider> = emptyList()
    var appId: String = ""
        private set
    var area: String = ""
        private set

    /**
     * The list is built anew on each call, so each config change collects every allowed piece
     * again. Values stay in the cache even after a later config stops allowing them.
     */
    private fun pieces(context: Context): List<CollectPiece> = listOf(
        PackageNamePiece(), AudioVolumePiece(), ScreenBrightnessPiece(), UserAgentPiece(),
        piece("imei") { DeviceUtil.getImei(context).takeUnless { it.isInvalid() } },
        piece("android_id") { DeviceUtil.getAndroidId(context).takeUnless { it.isInvalid() } },
        piece("resolution") { DeviceUtil.getResolution(context) },
        piece("is_tablet") { DeviceUtil.isTablet(context).toString() },
        piece("operator") { DeviceUtil.getOperatorType(context) },
        piece("battery") { DeviceUtil.getBatteryPct(context) },
        piece("gyroscope") { DeviceUtil.syncGetGyroscopeData(context) },
        piece("network_type") { NetworkParamUtil.getNetworkType(context) },
        piece("mac") { NetworkParamUtil.getLocalMacAddress(context) }
    )

    /**
     * Wraps a lambda as a CollectPiece whose name is the key the config allows. A null result
     * leaves that key uncached.
     */
    private fun piece(name: String, collect: () -> String?) = object : CollectPiece {
        override val name = name
        override fun doCollect(context: Context) = collect()
    }

    fun init(providers: List<IExtraParamProvider>, appId: String, area: String) {
        this.providers = providers
        this.appId = appId
        this.area = area
    }

    fun updateCache(key: String, value: String) {
        cache[key] = value
    }

    /** The parameters collected so far. */
    fun params(): Map<String, String> = HashMap(cache)

    /** Collects off the main thread (the gyroscope waits for a reading), then runs onReady. */
    fun onConfigChanged(context: Context, config: AerialController.ReportConfig, onReady: () -> Unit) {
        // Example: with isAllAllowed false and allowedFields {"imei", "battery"}, only those two
        // pieces run. A provider keyed "uid" with isWhiteListEnable true is skipped, and one with
        // it false is read anyway.
        fun allowed(key: String) = config.isAllAllowed || config.allowedFields.contains(key)
        thread(name = "aerial-collect") {
            pieces(context).filter { allowed(it.name) }.forEach { piece ->
                try {
                    piece.doCollect(context)?.let { cache[piece.name] = it }
                } catch (e: Exception) {
                    // A failing piece is logged and skipped, so the remaining pieces, the
                    // providers and onReady still run.
                    LogUtil.e("collect ${piece.name} failed: ${e.message}")
                }
            }
            providers.filter { !it.isWhiteListEnable || allowed(it.key) }.forEach { provider ->
                provider.value?.let { cache[provider.key] = it }
            }
            // Runs on the collect thread, only after every allowed piece and provider has been
            // tried.
            onReady()
        }
    }
}
