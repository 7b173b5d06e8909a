package com.landaRen.sdk.webview.module.preload

import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.torvinor.openapi.ComboApplication

/**
 * Once the player is in the game, one web view is made ahead of time (starting the web engine is
 * slow), and the first page the game opens takes it.
 */
object PreloadManager {
    private var preloaded: WebView? = null

    fun notifyEnterGame() {
        Handler(Looper.getMainLooper()).post {
            if (preloaded == null) preloaded = WebView(MutableContextWrapper(ComboApplication.getContext()))
        }
    }

    /** The preloaded web view, now living in context, or null when there is none. */
    fun take(context: android.content.Context): WebView? = preloaded?.also {
        preloaded = null
        (it.context as MutableContextWrapper).baseContext = context
    }
}
