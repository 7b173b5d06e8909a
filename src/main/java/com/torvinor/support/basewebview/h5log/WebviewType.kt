package com.torvinor.support.basewebview.h5log

/**
 * The kind of web view a log or a bridge call comes from; webviewType is the number logs carry.
 */
enum class WebviewType(val webviewType: Int) {
    WEBVIEW_TYPE_ACTIVITY(1)
}
