package com.landaren.platform.account.sdk.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.landaren.platform.account.sdk.utils.PorteH5logUtils

open class PorteBaseWebClient : WebViewClient(){

    companion object {
        val URL_KEY = "uniwebview://"

        val SMS_KEY = "sms:"
    }

    /**
     * Holds at most one subscriber, and a later registration replaces the earlier one; every
     * callback uses a safe call because it stays null until registered.
     */
    private var subscriber: LoadUrlSubscriber? = null


    fun registerSubscriber(subscriber: LoadUrlSubscriber){
        this.subscriber = subscriber
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        return if(!TextUtils.isEmpty(url)){
            when {
                url.startsWith(URL_KEY) -> {
                    val uri = Uri.parse(url)
                    if("title" == uri.authority){
                        val title = uri.getQueryParameter("title")
                        subscriber?.updateTitle(title)
                    }
                    true
                }
                url.startsWith(SMS_KEY) -> {
                    sendSms(url, view?.context)
                    true
                }
                else -> {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }
        }else super.shouldOverrideUrlLoading(view, request)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Applies the same rules as the request-based overload, for WebView versions that call
        // this string-based form.
        return if (!url.isNullOrEmpty()) {
            when {
                url.startsWith(URL_KEY) -> {
                    val uri = Uri.parse(url)
                    if ("title" == uri.authority) {
                        val title = uri.getQueryParameter("title")
                        subscriber?.updateTitle(title)
                    }
                    true
                }
                url.startsWith(SMS_KEY) -> {
                    sendSms(url, view?.context)
                    true
                }
                else -> {
                    super.shouldOverrideUrlLoading(view, url)
                }
            }
        } else super.shouldOverrideUrlLoading(view, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {

        // Logging comes first and does not depend on a subscriber, so every finished page is
        // reported even when nothing is registered.
        PorteH5logUtils.report(
            "webview",
            "page_finish",
            hashMapOf("url" to url)
        )
        subscriber?.finish(view, url)
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        PorteH5logUtils.report(
            "webview",
            "page_start",
            hashMapOf("url" to url)
        )
        subscriber?.onStart()
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Only main-frame errors reach the subscriber. onError returns Unit, which is never null, so
        // for those default handling runs only when no subscriber is registered.
        if (request?.isForMainFrame == true) {
            subscriber?.onError(request.url.toString()) ?: super.onReceivedError(view, request, error)
        } else super.onReceivedError(view, request, error)
    }


    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        // Unlike the request-based overload, this path raises an alarm for every error it
        // receives, carrying the error code and description, before forwarding the failing URL.
        PorteH5logUtils.alarm(
            "webview",
            "page_error",
            -1,
            failingUrl ?: "",
            hashMapOf("code" to errorCode, "msg" to description)
        )
        subscriber?.onError(failingUrl) ?: super.onReceivedError(view, errorCode, description, failingUrl)
    }

    interface LoadUrlSubscriber {
        fun onStart()

        fun onError(url: String?)

        fun finish(view: WebView?, url: String?)

        fun updateTitle(title: String?)

    }

    /**
     * Failures such as no app handling sms: links are caught and sent as an alarm rather than
     * thrown; a null context skips the launch silently.
     */
    private fun sendSms(url: String, context: Context?) {
        try {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            context?.startActivity(intent)
        } catch (e: Exception) {
            PorteH5logUtils.alarm(
                "porte",
                "send_sms",
                -1,
                url,
                hashMapOf("msg" to e.message.toString())
            )
        }

    }

}
