/*
 * Manages named web views, each in a hidden full-size container added over an activity's content,
 * and reports their events as JSON strings to each view's listener. init creates or reuses a view,
 * taking the preloaded one when there is one; load, show and close then act on it by name. The
 * lifecycle pair hides, and later restores, only the views that were showing. Each page keeps its
 * own user agent parts, which are recombined with the shared global suffix whenever any part
 * changes.
 */
package com.landaRen.sdk.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.landaRen.sdk.inner.WebViewActivityTracker
import com.landaRen.sdk.webview.common.utils.LogUtils
import com.landaRen.sdk.webview.module.preload.PreloadManager
import com.torvinor.support.basewebview.WebViewChromeClient
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.js.JsInterface
import com.torvinor.support.basewebview.track.FPSTimer
import org.json.JSONObject
import java.util.UUID

/**
 * The game's named web views: each lies over the engine's screen, hidden until shown, and tells
 * its listener what happens to it as {"name", "event", "url"} (page_started, page_finished,
 * page_error, show, hide, close). A view's user agent is its own (or the cloud's) with its own
 * additions, then the global addition every view shares.
 */
object MiHoYoWebview {
    /**
     * shown marks a view the game made visible, and hiddenByLifecycle marks one that
     * hideDueToLifeCycle hid, so showDueToLifeCycle brings back only those. launchId ties together
     * the page-load and close traces of one load, and each load renews it.
     */
    private class Page(val name: String, val webView: WebView, val container: FrameLayout, val baseUserAgent: String) {
        var listener: ((String) -> Unit)? = null
        var userAgent = baseUserAgent
        var append = ""
        var shown = false
        var hiddenByLifecycle = false
        var launchId = UUID.randomUUID().toString()
        val fpsTimer = FPSTimer(webView, name, WebviewType.WEBVIEW_TYPE_ACTIVITY.webviewType)
    }

    /**
     * Keyed by name and kept in insertion order, so the lifecycle calls walk the views in the
     * order they were made.
     */
    private val pages = LinkedHashMap<String, Page>()
    private var globalAppend = ""

    @SuppressLint("SetJavaScriptEnabled")
    fun init(activity: Activity, name: String) {
        // A view of that name on the same activity is reused; one left on another activity goes.
        pages[name]?.let { if (unwrap(it.webView.context) === activity) return else remove(it) }
        // PreloadManager.take rebinds a preloaded web view to this activity; when there is none, a
        // new one is built on the activity.
        val webView = PreloadManager.take(activity) ?: WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.addJavascriptInterface(JsInterface(webView, name), JsInterface.NAME)
        webView.webChromeClient = WebViewChromeClient()
        val container = FrameLayout(activity).apply { visibility = View.GONE }
        container.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activity.addContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The base user agent is read before applyUserAgent first changes it, so it holds the web
        // view's default string.
        val page = Page(name, webView, container, webView.settings.userAgentString ?: "")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                WebViewActivityTracker.traceActivityPageLoadStart(url, page.launchId)
                tell(page, "page_started", url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                WebViewActivityTracker.traceActivityPageLoadFinish(url, page.launchId)
                tell(page, "page_finished", url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures are reported, so a broken image or script inside a page
                // does not send page_error.
                if (request.isForMainFrame) tell(page, "page_error", request.url.toString())
            }
        }
        pages[name] = page
        applyUserAgent(page)
    }

    /**
     * A preloaded web view's context is a MutableContextWrapper, so init compares its base
     * context, not the wrapper, with the activity.
     */
    private fun unwrap(context: android.content.Context): Any =
        (context as? android.content.MutableContextWrapper)?.baseContext ?: context

    fun setUniWebViewListener(name: String, listener: ((String) -> Unit)?) {
        pages[name]?.listener = listener
    }

    fun setUserAgentCloud(name: String, userAgent: String) {
        pages[name]?.let {
            it.userAgent = userAgent
            applyUserAgent(it)
        }
    }

    fun appendUserAgent(name: String, content: String) {
        pages[name]?.let {
            it.append += " $content"
            applyUserAgent(it)
        }
    }

    fun appendGlobalUserAgent(content: String) {
        globalAppend += " $content"
        pages.values.forEach { applyUserAgent(it) }
    }

    /**
     * Unlike appendGlobalUserAgent, this replaces every earlier global addition instead of adding
     * to it.
     */
    fun setGlobalUserAgentAppend(content: String) {
        globalAppend = " $content"
        pages.values.forEach { applyUserAgent(it) }
    }

    private fun applyUserAgent(page: Page) {
        // For example, user agent "UA", page addition " a" and global addition " g" give "UA a g";
        // trim drops the leading space when the base is empty.
        page.webView.settings.userAgentString = (page.userAgent + page.append + globalAppend).trim()
    }

    fun load(name: String, url: String) {
        val page = pages[name] ?: return LogUtils.e("load: no web view $name")
        page.launchId = UUID.randomUUID().toString()
        page.webView.loadUrl(url)
    }

    fun show(name: String) {
        val page = pages[name] ?: return LogUtils.e("show: no web view $name")
        page.shown = true
        page.hiddenByLifecycle = false
        page.container.visibility = View.VISIBLE
        // Puts this container over any other web view container shown on the same activity.
        page.container.bringToFront()
        page.fpsTimer.startTimer()
        tell(page, "show", page.webView.url)
    }

    fun close(name: String) {
        val page = pages[name] ?: return LogUtils.e("close: no web view $name")
        WebViewActivityTracker.traceActivityPageClose(page.webView.url, page.launchId)
        // The close event is sent before removal, while the page and its url still exist; after
        // remove the name is free for a new init.
        tell(page, "close", page.webView.url)
        remove(page)
    }

    private fun remove(page: Page) {
        pages.remove(page.name)
        page.fpsTimer.closeTimer()
        (page.container.parent as? ViewGroup)?.removeView(page.container)
        page.webView.destroy()
    }

    /** The game came back: the views the game's pause hid are shown again. */
    fun showDueToLifeCycle() {
        pages.values.filter { it.hiddenByLifecycle }.forEach { show(it.name) }
    }

    /** The game paused: shown views hide until it resumes. */
    fun hideDueToLifeCycle() {
        pages.values.filter { it.shown }.forEach {
            it.shown = false
            it.hiddenByLifecycle = true
            it.container.visibility = View.GONE
            it.fpsTimer.closeTimer()
            tell(it, "hide", it.webView.url)
        }
    }

    private fun tell(page: Page, event: String, url: String?) {
        page.listener?.invoke(JSONObject().put("name", page.name).put("event", event).put("url", url ?: "").toString())
    }
}
