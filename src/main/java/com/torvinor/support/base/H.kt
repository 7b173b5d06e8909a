package com.torvinor.support.base

import com.landaren.combo.info.SDKInfo

/** The headers every SDK request carries: who calls (client, device, game, channel). */
object H {
    fun getHeader(): MutableMap<String, String> = hashMapOf(
        "x-rpc-client_type" to SDKInfo.getClientType().toString(),
        "x-rpc-device_id" to SDKInfo.deviceId(),
        "x-rpc-game_biz" to SDKInfo.gameBiz(),
        "x-rpc-channel_id" to SDKInfo.getChannelId().toString(),
        "x-rpc-app_id" to SDKInfo.getEnvInfo().appId
    )

    fun getHeader(extend: Map<String, String>): MutableMap<String, String> = getHeader().apply { putAll(extend) }
}
