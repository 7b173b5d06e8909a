package com.landaren.combo.attribution.appsFlyer

import android.app.Application
import com.appsflyer.AppsFlyerLib
import com.landaren.combo.attribution.appsFlyer.combo.box.BoxConfigReadyCallback
import com.landaren.combo.attribution.appsFlyer.constant.InternalAppsFlyerEvent
import com.landaren.combo.attribution.appsFlyer.utils.AppsFlyerLogUtil
import com.landaren.combo.config.ConfigCenter

/**
 * AppsFlyer: started once the box config switches it on (or on the first launch when the config
 * did not load); the first start logs the activation event. Events before the start are dropped.
 */
object AppsFlyerHandler {
    private const val SP_NAME = "appsflyer_sp"
    private const val ACTIVE_KEY = "appsflyer_active_key"

    private var context: Application? = null

    @JvmField
    var isStarted = false

    /** True until the activation event has been logged on this device. */
    val isFirstActive: Boolean
        get() = context?.getSharedPreferences(SP_NAME, 0)?.getString(ACTIVE_KEY, null).isNullOrEmpty()

    fun init(context: Application) {
        this.context = context
        ConfigCenter.prodConfig().registerConfigReadyCallback(BoxConfigReadyCallback { start() })
    }

    private fun start() {
        val app = context ?: return
        if (isStarted) return
        AppsFlyerLib.getInstance().start(app)
        isStarted = true
        AppsFlyerLogUtil.i("AppsFlyer started", "appsflyer_start")
        if (isFirstActive) {
            logEvent(InternalAppsFlyerEvent.EVENT_ACTIVE.eventName, emptyMap())
            app.getSharedPreferences(SP_NAME, 0).edit().putString(ACTIVE_KEY, "active").apply()
        }
    }

    fun logEvent(eventName: String, values: Map<String, Any?>) {
        val app = context ?: return
        if (!isStarted) {
            AppsFlyerLogUtil.i("AppsFlyer not started, drop $eventName", "appsflyer_log_event_failed")
            return
        }
        AppsFlyerLib.getInstance().logEvent(app, eventName, values)
    }
}
