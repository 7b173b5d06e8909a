/*
 * Four bridges share one answer path: each subclass hands VolumeBridge a lambda, which is read on
 * every call, so a page gets the value WebViewVolume returns at that moment, not one from when the
 * bridge was built.
 */
package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.WebViewVolume
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

/**
 * The volumes the game set for its web pages (web_set_web_view_volume, web_set_game_volumes), 0..100,
 * answered as {"volume": n}.
 */
abstract class VolumeBridge(private val volume: () -> Int) : BaseCallbackBridge() {
    override fun invoke(webView: WebView?, data: JSONObject?, callback: String?, webviewType: WebviewType?, webviewName: String?) {
        // Code is always 0 here, since reading a volume has no failing case.
        callback(webView = webView, callback = callback, code = 0, msg = "", data = mapOf("volume" to volume()),
            webviewType = webviewType, webviewName = webviewName)
    }
}

class GetVolumeBridge : VolumeBridge({ WebViewVolume.getsWebViewVolume() })

class GetAudioEffectsVolumeBridge : VolumeBridge({ WebViewVolume.getWebViewAudioEffectsVolume() })

class GetVoiceVolumeBridge : VolumeBridge({ WebViewVolume.getWebViewVoiceVolume() })

class GetBgmVolumeBridge : VolumeBridge({ WebViewVolume.getWebViewBgmVolume() })
