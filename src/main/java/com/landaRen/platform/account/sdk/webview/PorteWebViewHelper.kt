/*
 * Opens account pages in a WebView activity and routes their messages to named bridges. openWeb
 * keeps the close callback, registers the realPerson bridge and starts PorteWebActivity. The
 * activity attaches itself to the helper so that webCallClose can finish it, and it detaches in
 * onDestroy. Page messages pass through PageInterface to the JsFactory bridge named by their type.
 * The helper holds one callback and one activity at a time, shared by every page it opens.
 */
package com.landaren.platform.account.sdk.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.landaren.platform.account.sdk.login.realperson.web.RealPersonClientBridge
import com.landaren.platform.account.sdk.webview.js.JsFactory
import org.json.JSONObject

/** Told when the user closes an account page (back) before it gave its result. */
interface IPorteWebCallback {
    fun onClose()
}

/**
 * Hosts the account web pages (user centre, bind, risk, real person) in [PorteWebActivity]. A
 * page calls `window.ComboJSInterface.postMessage(JSON {"type","data","callback"})`, which runs
 * the bridge registered under type in [JsFactory].
 */
object PorteWebViewHelper {
    private var callback: IPorteWebCallback? = null
    private var current: PorteWebActivity? = null

    fun openWeb(activity: Activity, url: String, callback: IPorteWebCallback?) {
        this.callback = callback
        // This is registered again on each open with the calling activity; unRegisterJSBridge
        // removes it along with every other bridge.
        JsFactory.register("realPerson", RealPersonClientBridge(activity))
        activity.startActivity(Intent(activity, PorteWebActivity::class.java).putExtra(PorteWebActivity.URL, url))
    }

    fun syncCookies(url: String, cookies: List<String>) {
        val manager = CookieManager.getInstance()
        cookies.forEach { manager.setCookie(url, it) }
        manager.flush()
    }

    fun unRegisterJSBridge() {
        JsFactory.clear()
    }

    /** The page finished its flow: closes it without telling [IPorteWebCallback.onClose]. */
    fun webCallClose() {
        // Cleared first, so a later closedByUser has nothing left to tell.
        callback = null
        current?.finish()
    }

    internal fun attach(activity: PorteWebActivity?) {
        current = activity
    }

    internal fun closedByUser() {
        // onClose fires at most once, because the callback is dropped right after it runs.
        callback?.onClose().also { callback = null }
    }
}

class PorteWebActivity : Activity() {
    companion object {
        const val URL = "url"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = PorteBaseWebClient()
        webView.addJavascriptInterface(PageInterface(webView), "ComboJSInterface")
        setContentView(webView)
        // Lets webCallClose finish this page; onDestroy undoes it.
        PorteWebViewHelper.attach(this)
        webView.loadUrl(intent.getStringExtra(URL) ?: "")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        PorteWebViewHelper.closedByUser()
        finish()
    }

    override fun onDestroy() {
        PorteWebViewHelper.attach(null)
        super.onDestroy()
    }

    class PageInterface(private val webView: WebView) {
        @JavascriptInterface
        fun postMessage(message: String) {
            // A message that isn't a JSON object is dropped without an answer.
            val json = runCatching { JSONObject(message) }.getOrNull() ?: return
            // JavascriptInterface methods run on a WebView background thread and bridges touch the
            // WebView, so dispatch moves to the main thread. An unknown type finds no bridge and
            // does nothing.
            Handler(Looper.getMainLooper()).post {
                JsFactory.get(json.optString("type"))?.invoke(webView, json.optJSONObject("data"), json.optString("callback"))
            }
        }
    }
}
