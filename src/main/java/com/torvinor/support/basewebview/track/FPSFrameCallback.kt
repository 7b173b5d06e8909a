/*
 * Estimates WebView frame rate from Choreographer callbacks. doFrame records frame timestamps in a
 * sliding window of about ten seconds. Each time more than a second has passed since a marked
 * frame, it sorts the frame count of that second into three cumulative low-rate counters.
 * getFpsData turns the window into an average rate and adds those counters.
 */
package com.torvinor.support.basewebview.track

import android.view.Choreographer

import com.landaRen.support.utils.LogUtils

class FPSFrameCallback : Choreographer.FrameCallback {
    private val frameTimeList = ArrayList<Long>()
    private val nanoTimePerSecond = 1000000000
    private val nanoTimeTenSecond = 10000000000
    private var fpsLowerThen45Count = 0
    private var fpsLowerThen30Count = 0
    private var fpsLowerThen15Count = 0
    private var oneSecondAgoIndex = 0

    override fun doFrame(frameTimeNanos: Long) {
        frameTimeList.add(frameTimeNanos)
        // At most one frame is dropped per call, which keeps pace because each call adds exactly
        // one frame.
        if (frameTimeNanos - frameTimeList.first() > nanoTimeTenSecond) {
            frameTimeList.removeAt(0)
            // 移除最早一帧后，下标整体前移
            if (oneSecondAgoIndex > 0) oneSecondAgoIndex--
        }
        // For example, with the mark at index 100 and the new frame at 112, that second held 12
        // frames, so all three counters go up.
        if (frameTimeList.lastIndex > oneSecondAgoIndex && (frameTimeNanos - frameTimeList[oneSecondAgoIndex] > nanoTimePerSecond)) {
            if (frameTimeList.lastIndex - oneSecondAgoIndex < 15) fpsLowerThen15Count++
            if (frameTimeList.lastIndex - oneSecondAgoIndex < 30) fpsLowerThen30Count++
            if (frameTimeList.lastIndex - oneSecondAgoIndex < 45) fpsLowerThen45Count++
            oneSecondAgoIndex = frameTimeList.lastIndex
        }
        // Re-posting keeps the callback running every frame until it is removed.
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun getFpsData(fpsData: (Long, String) -> Unit, fail: () -> Unit) {
        LogUtils.v("getFpsData")
        try {
            val arr = arrayListOf<Long>()
            arr.addAll(frameTimeList)
            if (arr.lastIndex <= 0) {
                fail()
                return
            }
            // Whole seconds by integer division, so a span under one second fails. For example,
            // 600 frames over 10.4 s gives 10 seconds and a result of 60.
            val countSeconds = (frameTimeList.last() - frameTimeList.first()) / nanoTimePerSecond
            if (countSeconds <= 0) {
                fail()
                return
            }
            val result = frameTimeList.size / countSeconds
            val fpsLowerThen45Count = fpsLowerThen45Count
            val fpsLowerThen30Count = fpsLowerThen30Count
            val fpsLowerThen15Count = fpsLowerThen15Count
            // The level string is ordered below-15, below-30, below-45.
            fpsData(result, "${fpsLowerThen15Count}:${fpsLowerThen30Count}:${fpsLowerThen45Count}")
        } catch (ex: Exception) {
            fail()
            LogUtils.e("getFpsData except,error is $ex")
        }

    }

}
