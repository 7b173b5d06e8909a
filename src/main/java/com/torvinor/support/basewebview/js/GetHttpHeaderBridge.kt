package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.landaren.combo.info.SDKInfo
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

/**
 * The headers a page adds to its own requests to the game's servers: the game, channel, client
 * type, device and language the SDK runs with.
 */
class GetHttpHeaderBridge : BaseCallbackBridge() {
    override fun invoke(webView: WebView?, data: JSONObject?, callback: String?, webviewType: WebviewType?, webviewName: String?) {
        val headers = mapOf(
            "x-rpc-game_biz" to SDKInfo.gameBiz(),
            "x-rpc-channel_id" to SDKInfo.getChannelId().toString(),
            "x-rpc-client_type" to SDKInfo.getClientType().toString(),
            "x-rpc-device_id" to SDKInfo.deviceId(),
            "x-rpc-language" to SDKInfo.callerInfo.language
        )
        callback(webView = webView, callback = callback, code = 0, msg = "", data = headers,
            webviewType = webviewType, webviewName = webviewName)
    }
}
