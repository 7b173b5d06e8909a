package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

/**
 * One kind of page call ("type" of the page's message): data is the call's "data", callback the
 * page function that takes the answer.
 */
abstract class BaseBridge : Cloneable {
    abstract fun invoke(webView: WebView?, data: JSONObject?, callback: String?, webviewType: WebviewType?, webviewName: String?)

    public override fun clone(): BaseBridge = super.clone() as BaseBridge
}
