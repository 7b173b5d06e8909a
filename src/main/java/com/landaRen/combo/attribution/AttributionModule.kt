/*
 * Sets up attribution at application start. It routes Aerial's network logs and stage traces to
 * H5LogProxy, then builds the Aerial config for the configured area and app id. Finally it
 * initialises AppsFlyer and Meta app events, after Aerial.init.
 */
package com.landaren.combo.attribution

import android.app.Application
import com.landaren.aerial.cn.provider.CnCarrierParamProvider
import com.landaren.aerial.cn.provider.CnOaidParamProvider
import com.landaren.aerial.core.Aerial
import com.landaren.aerial.core.AerialConfig
import com.landaren.aerial.core.SDKParam
import com.landaren.aerial.core.network.NetworkService
import com.landaren.aerial.core.utils.AttributionTracker
import com.landaren.combo.attribution.appsFlyer.AppsFlyerHandler
import com.landaren.combo.attribution.meta.MetaAppEventsHandler
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAttributionModuleInternal
import com.landaren.combo.trace.H5LogProxy
import java.util.UUID

/**
 * Attribution ("attribution"): the device-parameter reports (aerial, with the OAID and carrier
 * of a CN build), AppsFlyer and Meta app events.
 */
object AttributionModule : IAttributionModuleInternal {
    fun init(context: Application) {
        val area = ConfigCenter.currentConfig().area
        NetworkService.h5LogReporter = { H5LogProxy.recordEvent(it) }
        // Each stage entry holds the tracker's extras plus module and stage keys; an extra with
        // either key is overwritten by these.
        AttributionTracker.attributionTracker = { stage, ext -> H5LogProxy.recordEvent(ext + ("module" to "attribution") + ("stage" to stage)) }
        // Stamped before Aerial.init, so the measured time covers the whole init.
        AttributionTracker.attributionInitStartTime = System.currentTimeMillis()
        val config = AerialConfig.Builder(context, SDKParam(SDKInfo.getEnvInfo().appId))
            .area(area)
            .launchTraceId(UUID.randomUUID().toString())
        // Any area other than "os" adds the OAID and carrier providers; "os" gets neither.
        if (area != "os") config.addExtraParamProvider(CnOaidParamProvider()).addExtraParamProvider(CnCarrierParamProvider())
        Aerial.init(config.build())
        AppsFlyerHandler.init(context)
        MetaAppEventsHandler.initMeta(context)
    }
}
