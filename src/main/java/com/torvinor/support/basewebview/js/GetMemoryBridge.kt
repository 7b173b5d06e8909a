/*
 * Answers a JavaScript request for memory figures. When a callback name is given, it reads free
 * Java heap and free RAM, converts both to whole megabytes, and replies through the inherited
 * callback helper along with the start values held in AutoTestConfig. Failures reply with code -1
 * and all-zero fields. Calls that do not return early then post a usage report to the main thread.
 */
package com.torvinor.support.basewebview.js

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import com.torvinor.support.basewebview.autotest.AutoTestConfig
import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import com.landaren.platform.utilities.XDeviceUtils

import org.json.JSONObject

class GetMemoryBridge : BaseCallbackBridge() {
    override fun invoke(
        webView: WebView?,
        data: JSONObject?,
        callback: String?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        // With no callback name there is no reply at all, but the usage report below is still
        // posted.
        if (callback != null) {
            runCatching {
                if (webView == null) {
                    callback(
                        webView = webView,
                        callback = callback,
                        code = -1,
                        msg = "webview is null",
                        data = mutableMapOf(
                            "availableJavaHeapMemory" to 0,
                            "availableMemory" to 0,
                            "beginMemory" to 0,
                            "beginJavaHeapMemory" to 0,
                            "beginTime" to 0
                        ),
                        webviewType = webviewType,
                        webviewName = webviewName
                    )
                    // runCatching is inline, so this returns from invoke itself, and the report at
                    // the end is skipped for a null WebView.
                    return
                }
                //获取Java堆剩余内存，单位是byte
                val mem = XDeviceUtils.getJavaHeapMemRemaining().takeIf { it >= 0 } ?: 0L
                // Integer division floors to whole megabytes, so 5,000,000 bytes gives 4.
                val availableJavaHeap = mem / 1024 / 1024

                val memory2 =
                    XDeviceUtils.getRamSpaceRemaining(webView.context).takeIf { it >= 0 } ?: 0L
                val availableMemory = memory2 / 1024 / 1024

                callback(
                    webView = webView,
                    callback = callback,
                    code = 0,
                    msg = "",
                    data = mutableMapOf(
                        "availableJavaHeapMemory" to availableJavaHeap,
                        "availableMemory" to availableMemory,
                        "beginMemory" to AutoTestConfig.beginMemory,
                        "beginJavaHeapMemory" to AutoTestConfig.beginJavaHeapMemory,
                        "beginTime" to AutoTestConfig.beginTime,
                    ),
                    webviewType = webviewType,
                    webviewName = webviewName
                )
            }.onFailure {
                // Any throwable from the block lands here, including one thrown by the success
                // reply, so the page may get this -1 reply after it.
                callback(
                    webView = webView,
                    callback = callback,
                    code = -1,
                    msg = it.message,
                    data = mutableMapOf(
                        "availableJavaHeapMemory" to 0,
                        "availableMemory" to 0,
                        "beginMemory" to 0,
                        "beginJavaHeapMemory" to 0,
                        "beginTime" to 0
                                        ),
                    webviewType = webviewType,
                    webviewName = webviewName
                                            )
            }
        }

        // The report runs later on the main thread, whatever thread called invoke. webView may be
        // null here, which gives null URLs.
        Handler(Looper.getMainLooper()).post {
            WebviewH5Log.jsReport("GetMemoryBridge", webView?.url, webView?.originalUrl, callback)
        }
    }
}
