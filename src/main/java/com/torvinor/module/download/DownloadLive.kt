package com.torvinor.module.download

import android.content.Context
import com.landaren.live.LiveManager

/**
 * The download notification: LiveManager's foreground service shows the title and content while the
 * game downloads, the progress, and a finish notice.
 */
fun start(context: Context, title: String, content: String) {
    LiveManager.init(context, title, content, "")
    LiveManager.startLive()
}

fun updateServiceProgress(context: Context, title: String, content: String, progress: Double) {
    LiveManager.init(context, title, content, "")
    LiveManager.updateProgress(progress)
}

fun stop(context: Context) {
    LiveManager.stopLive()
}

fun showFinish(context: Context, title: String, content: String) {
    LiveManager.init(context, title, "", content)
    LiveManager.showFinish()
}
