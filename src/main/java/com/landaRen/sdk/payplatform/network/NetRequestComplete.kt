package com.landaren.sdk.payplatform.network

import com.landaren.sdk.payplatform.LasionConfig
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.lasion.BuildConfig
import com.landaren.sdk.payplatform.utils.DeviceParams

/**
 * The headers and body fields every cashier request carries.
 */
object NetRequestComplete {
    /**
     * Builds a new map on each call, so callers may add to it. The values are read at call time;
     * this header always uses gameBiz, not customGameBiz.
     */
    fun completeHeader(): MutableMap<String, String> = mutableMapOf(
        "x-rpc-device_id" to DeviceParams.deviceId,
        "x-rpc-sdk_version" to BuildConfig.APP_VERSION,
        "x-rpc-language" to CashierConfig.cashierLang,
        "x-rpc-game_biz" to LasionConfig.gameBiz
    )

    /**
     * Copies the body into a new HashMap, so the caller's map is left unchanged. game_biz replaces
     * any value the caller gave.
     */
    fun completeBody(body: Map<String, Any>): Map<String, Any> = HashMap(body).apply {
        // A non-empty customGameBiz wins; a null or "" value falls back to gameBiz.
        put("game_biz", LasionConfig.customGameBiz?.takeIf { it.isNotEmpty() } ?: LasionConfig.gameBiz)
    }
}
