/*
 * Reports WebView frame rate every ten seconds while started. A background HandlerThread acts only
 * as a clock. Its runnable posts an FPS read to the main thread and reschedules itself, and each
 * read is reported as event 912 with the page URLs. closeTimer quits that thread and sends a final
 * reading, and a later startTimer builds a fresh thread.
 */
package com.torvinor.support.basewebview.track

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Choreographer
import android.webkit.WebView

import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.landaRen.support.utils.LogUtils

import org.json.JSONObject

class FPSTimer(webView: WebView, webViewID: String, webViewType: Int) {
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    /**
     * This refers to fpsCounter, which is declared below. That works because it is only read when
     * the runnable runs, after construction. Read failures are ignored.
     */
    private val mainThreadRunnable = Runnable {
        fpsCounter.getFpsData(
            { fps, fpsLevel ->
                WebviewH5Log.report(JSONObject().apply {
                    put("h5_event_id", "912")
                    put("url", webView.url)
                    put("original_url", webView.originalUrl)
                    put("h5_data", JSONObject().apply {
                        put("fps", fps)
                        put("fps_level", fpsLevel)
                    })
                    put("type", "WebviewFPSReporter")
                })
            },
            {}
        )
    }
    private val fpsCounter = FPSFrameCallback()
    private var hasStart = false
    private var handlerThread = HandlerThread("FPSCount")
    private var threadQuit = false
    private var timerHandler: Handler
    private val timerRunnable = object : Runnable {
        override fun run() {
            mainThreadHandler.post(mainThreadRunnable)
            // This delay matches the first delay in startTimer, so readings stay ten seconds
            // apart.
            timerHandler.postDelayed(this, 10000)
        }
    }

    init {
        LogUtils.v("init")
        handlerThread.start()
        timerHandler = Handler(handlerThread.looper)
    }

    fun startTimer() {
        if (!WebViewTracker.enableTrack()) return
        LogUtils.v("startTimer,$hasStart")
        if (!hasStart) {
            hasStart = true
            if (threadQuit) {
                threadQuit = false
                handlerThread = HandlerThread("FPSCount")
                handlerThread.start()
                timerHandler = Handler(handlerThread.looper)
            }
            timerHandler.postDelayed(timerRunnable, 10000)
            // Choreographer.getInstance() belongs to the calling thread, so startTimer and
            // closeTimer must run on the same looper thread.
            Choreographer.getInstance().postFrameCallback(fpsCounter)
        }
    }

    fun closeTimer() {
        // This runs even when tracking is off or the timer never started. threadQuit then makes
        // the next start build a new thread.
        handlerThread.quitSafely()
        threadQuit = true
        if (!WebViewTracker.enableTrack()) return
        LogUtils.v("closeTimer,$hasStart")
        if (hasStart) {
            timerHandler.removeCallbacks(timerRunnable)
            Choreographer.getInstance().removeFrameCallback(fpsCounter)
            // Sends one last reading before stopping.
            mainThreadHandler.post(mainThreadRunnable)
            hasStart = false
        }
    }
}
