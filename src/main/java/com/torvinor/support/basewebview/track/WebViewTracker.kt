package com.torvinor.support.basewebview.track

import com.landaren.combo.config.ConfigCenter

/**
 * Whether web views report their frame rates: the game's box config switch webview_fps_track.
 */
object WebViewTracker {
    fun enableTrack(): Boolean = ConfigCenter.prodConfig().config["webview_fps_track"]?.toString() == "true"
}
