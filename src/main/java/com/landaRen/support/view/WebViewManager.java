package com.landaRen.support.view;

import android.content.Context;
import android.webkit.WebView;

/** Makes the SDK's off-screen web views and ends them. */
public class WebViewManager {
    private static final WebViewManager INSTANCE = new WebViewManager();

    public static WebViewManager getInstance() {
        return INSTANCE;
    }

    /** A new web view with JavaScript on, or null where the system has none. */
    public WebView getWebView(Context context) {
        try {
            WebView webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            return webView;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void onDestroy(WebView webView) {
        if (webView == null) return;
        webView.stopLoading();
        webView.destroy();
    }
}
