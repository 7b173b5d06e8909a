package com.landaRen.sdk.platform.module.web.webclient

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.sdk.platform.module.pay.PayActivity

/**
 * The web client of WeChat's H5 pay page: the page's weixin:// redirect opens WeChat, then the pay
 * screen checks the order until WeChat's payment is known.
 */
class WXPayWebClient(private val activity: PayActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = open(request.url.toString())

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = open(url)

    private fun open(url: String): Boolean {
        if (!url.startsWith("weixin://")) return false
        try {
            activity.sdkActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            activity.payFailed(2, MDKTools.getString("wechat_not_installed"))
            return true
        }
        activity.presenter().startCheck()
        return true
    }
}
