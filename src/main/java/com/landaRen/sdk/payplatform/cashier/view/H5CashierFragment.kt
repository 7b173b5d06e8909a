/*
 * Puts the H5 cashier in a web view: the preloaded one when preloading is enabled and one exists,
 * otherwise a new DefaultWebView. Each VMH5Cashier output is routed back to CashierActivity. A
 * load error switches the activity to the native cashier. Pay results and close requests go to the
 * activity's own handlers.
 */
package com.landaren.sdk.payplatform.cashier.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.preload.PreloadConfig
import com.landaren.sdk.payplatform.cashier.viewmodel.VMH5Cashier
import com.landaren.sdk.payplatform.cashier.webview.DefaultWebView

/**
 * The H5 cashier: the page at CashierConfig.currentH5CashierURL with the JS bridge. When the page
 * does not show itself in time, the native cashier takes over.
 */
class H5CashierFragment : Fragment() {
    lateinit var vm: VMH5Cashier
        private set
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View {
        val activity = requireActivity() as CashierActivity
        vm = ViewModelProvider(this)[VMH5Cashier::class.java]
        val web = (if (PreloadConfig.webviewEnable()) PreloadConfig.h5CashierWebView else null) ?: DefaultWebView(activity)
        (web.parent as? ViewGroup)?.removeView(web)
        // This name must match the window.LasionCashierBridge object that the page calls.
        web.addJavascriptInterface(CashierJsBridge(vm), "LasionCashierBridge")
        webView = web
        vm.loadJsFunction.observe(viewLifecycleOwner) { js -> webView?.evaluateJavascript(js, null) }
        // The activity's observer then replaces this fragment with NativeCashierFragment.
        vm.loadError.observe(viewLifecycleOwner) { if (it == true) activity.container.userH5Cashier.value = false }
        vm.payResultFunc.observe(viewLifecycleOwner) { activity.container.payResultFunc.value = it }
        vm.cashierClose.observe(viewLifecycleOwner) { if (it == true) activity.finishWithCheck() }
        vm.startTimer()
        web.loadUrl(CashierConfig.currentH5CashierURL)
        return web
    }

    override fun onResume() {
        super.onResume()
        vm.fragmentOnResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val web = webView ?: return
        webView = null
        web.removeJavascriptInterface("LasionCashierBridge")
        (web.parent as? ViewGroup)?.removeView(web)
        // The preloaded view is handed back through PreloadConfig instead of being destroyed; any
        // other view is destroyed.
        if (web === PreloadConfig.h5CashierWebView) PreloadConfig.clearPreloadWeb() else web.destroy()
    }
}
