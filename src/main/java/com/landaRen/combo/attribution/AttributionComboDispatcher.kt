/*
 * Routes engine calls by method name to Aerial, AppsFlyerHandler and MetaAppEventsHandler, parsing
 * params as JSON once per call. A callback is answered only when index is non-negative.
 * invokeReturn knows no methods and answers -10 for every name.
 */
package com.landaren.combo.attribution

import com.landaren.aerial.core.Aerial
import com.landaren.combo.attribution.appsFlyer.AppsFlyerHandler
import com.landaren.combo.attribution.meta.MetaAppEventsHandler
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.InvokeCallback
import com.landaren.platform.utilities.JsonHelper
import org.json.JSONObject

/** The engine's "attribution_*" calls; each answers success once handed on, an unknown one -10. */
object AttributionComboDispatcher : IComboDispatcher {
    override fun invoke(methodName: String, params: String?, index: Int) {
        // Null or malformed params become an empty object, so the opt reads below give empty
        // strings and false instead of throwing.
        val json = try {
            JSONObject(params ?: "")
        } catch (e: Exception) {
            JSONObject()
        }
        // report and meta_log_custom_event hand on the raw params string rather than the parsed
        // object.
        when (methodName) {
            "report" -> Aerial.doReport(params ?: "")
            "update_param" -> Aerial.updateProviderValueInWhiteList(json.optString("key"), json.optString("value"))
            "log_event" -> AppsFlyerHandler.logEvent(json.optString("event_name"),
                JsonHelper.toMaps<Any?>(json.optJSONObject("values")?.toString()) ?: emptyMap())
            "start_meta_app_events" -> MetaAppEventsHandler.startMetaAppEvents(json.optBoolean("is_gdpr_user"), json.optBoolean("ad_granted"))
            "stop_meta_app_events" -> MetaAppEventsHandler.stopMetaAppEvents()
            "meta_log_event" -> MetaAppEventsHandler.logEvent(json.optString("event_name"))
            "meta_log_custom_event" -> MetaAppEventsHandler.logCustomEvent(params)
            else -> {
                // An unknown name answers -10 and returns early, so no success answer follows it.
                if (index >= 0) InvokeCallback(index, "attribution_$methodName").callback(-10, "no such method: attribution_$methodName")
                return
            }
        }
        // Success means only that the call was handed on; the handler's own outcome is not
        // reported back.
        if (index >= 0) InvokeCallback(index, "attribution_$methodName").callbackSuccess("")
    }

    /**
     * ret is a string here, giving {"ret":"-10","msg":"no such method: attribution_x"} for a
     * method named x.
     */
    override fun invokeReturn(methodName: String, params: String?): String =
        JSONObject().put("ret", "-10").put("msg", "no such method: attribution_$methodName").toString()
}
