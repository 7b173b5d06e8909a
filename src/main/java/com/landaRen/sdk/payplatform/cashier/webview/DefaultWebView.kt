package com.landaren.sdk.payplatform.cashier.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/** The cashier's web view: scripts and page storage on, as the H5 cashier needs. */
@SuppressLint("SetJavaScriptEnabled")
class DefaultWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
