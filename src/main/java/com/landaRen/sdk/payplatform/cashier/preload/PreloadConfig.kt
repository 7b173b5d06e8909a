/*
 * Keeps one process-wide preloaded web cashier WebView that is built on the main thread, pointed
 * at the cashier URL, and later handed out or torn down. startPreloadWebCashier clears the ready
 * flag at once, then posts work that either reuses an existing view or builds a transparent,
 * full-size view with a logging client and starts loading. webviewEnable and clearPreloadWeb both
 * read the shared view and flag, and both act only while the view is not attached to a window.
 * After clearPreloadWeb, the next preload call builds a fresh view.
 */
package com.landaren.sdk.payplatform.cashier.preload

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.landaren.sdk.payplatform.LasionConfig
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.webview.DefaultWebView
import com.landaren.sdk.payplatform.utils.LasionLog

/**
 * 预加载数据
 */
object PreloadConfig {

    // 预加载web收银台ab实验结果
    var webPreloadABResult = false

    /**
     * Outside code can read the view, but only this object can replace or clear it.
     */
    var h5CashierWebView : DefaultWebView? = null
        private set
    /**
     * Cleared at the start of every preload call and by clearPreloadWeb. It is set again only
     * inside the posted block once a view exists, so webviewEnable returns false while a preload
     * is pending.
     */
    private var h5CashierWebViewInitFinished: Boolean = false

    fun startPreloadWebCashier(context: Context){
        // Reset before posting, so between this call and the posted block running, webviewEnable
        // reports false even when a view already exists.
        h5CashierWebViewInitFinished = false
        // 需要放在主线程
        Handler(Looper.getMainLooper()).post {
            // Both gates are read when the posted block runs, not at call time. A change to either
            // value before the post executes decides the outcome.
            if (!CashierConfig.blockH5Cashier && webPreloadABResult) {
                // A repeated call with a live view only restores the ready flag and does not
                // create a second WebView.
                if (h5CashierWebView != null) {
                    LasionLog.v("startPreloadWebCashier duplicate init")
                    h5CashierWebViewInitFinished = true
                    return@post
                }
                LasionLog.v("startPreloadWebCashier init webview")
                // Built from the application context so the view held by this singleton does not
                // keep the caller's Activity alive.
                h5CashierWebView = DefaultWebView(context.applicationContext)
                // The transparent colour, drawable and zero alpha together ensure the view draws
                // no opaque fill of its own.
                val webBackground = ColorDrawable(Color.TRANSPARENT)
                h5CashierWebView?.setBackgroundColor(Color.TRANSPARENT)
                h5CashierWebView?.setBackground(webBackground)
                h5CashierWebView?.background?.alpha = 0
                h5CashierWebView?.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                // Every override only logs and then defers to the default WebViewClient, so
                // navigation and error handling stay unchanged.
                h5CashierWebView?.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        LasionLog.v("shouldOverrideUrlLoading url |$url")
                        return super.shouldOverrideUrlLoading(view, url)
                    }

                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        LasionLog.v("shouldOverrideUrlLoading request |$request")
                        return super.shouldOverrideUrlLoading(view, request)
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        LasionLog.v("onPageStarted |$url")
                        super.onPageStarted(view, url, favicon)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        LasionLog.v("onPageFinished $url")
                        super.onPageFinished(view, url)
                    }

                    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                        LasionLog.w("onReceivedError $errorCode | $description | $failingUrl")
                        super.onReceivedError(view, errorCode, description, failingUrl)
                    }

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        LasionLog.w("onReceivedError ${request?.url} | ${request?.requestHeaders} | ${request?.method} | ${request?.isForMainFrame} | ${error?.errorCode} | ${error?.description}")
                        super.onReceivedError(view, request, error)
                    }
                }
                // Set before loadUrl, so webviewEnable can already be true while the page is still
                // loading or after a load error.
                h5CashierWebViewInitFinished = true

                h5CashierWebView?.let {
                    // The combo interface's domain URL is used when present; otherwise the
                    // environment's h5Url template is formatted with gameBiz.
                    val url = LasionConfig.comboInterface?.h5CashierDomainUrl ?: String.format(LasionConfig.currentNativeInnerEnv.h5Url, LasionConfig.gameBiz)
                    it.loadUrl(url)
                }

                LasionLog.v("startPreloadWebCashier init finish")

            } else {
                // The second value logged is the negated experiment result, so true there means
                // the experiment is off.
                LasionLog.v("startPreloadWebCashier return ${CashierConfig.blockH5Cashier} | ${!webPreloadABResult}")
            }
        }
    }

    /**
     * webview 是否可用
     */
    fun webviewEnable(): Boolean {
        LasionLog.v("webviewEnable $h5CashierWebViewInitFinished | ${h5CashierWebView != null} | ${h5CashierWebView?.windowToken == null}")
        // A null windowToken means the view is not attached to any window, so it can be handed to
        // a new screen.
        if (h5CashierWebViewInitFinished && h5CashierWebView != null && h5CashierWebView?.windowToken == null) {
            return true
        }
        return false
    }

    /**
     * 清理预加载web
     */
    fun clearPreloadWeb() {
        // A view that is still attached is left untouched, and the ready flag keeps its value.
        if (h5CashierWebView?.windowToken == null) {
            LasionLog.d("onDetach clearPreloadWeb")
            h5CashierWebViewInitFinished = false
            h5CashierWebView?.stopLoading()
            h5CashierWebView?.removeAllViews()
            h5CashierWebView?.destroy()
            // Nulling the reference makes the next startPreloadWebCashier build a new view instead
            // of taking the duplicate path.
            h5CashierWebView = null
        } else {
            LasionLog.w("clearPreloadWeb but window token not null")
        }
    }
}
