/*
 * Shows and hides one full-screen progress overlay. For Activity callers a config flag picks the
 * path: overseas builds call the replaceable "Common.Loading" UI and log any failure, while other
 * builds attach a lazily created FullScreenProgress to the activity's decor view on the UI thread.
 * Window callers use a separate cached overlay on the calling thread. Each show detaches the
 * cached view from any earlier parent before adding it, so repeated calls move one view instead of
 * stacking copies.
 */
package com.torvinor.framework.view

import android.app.Activity
import android.view.ViewGroup
import android.view.Window

import com.landaRen.support.utils.LogUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.plugin.ui.ReplaceableUIManager

object ProgressViewUtils {
    /**
     * Built from applicationContext, so this one cached view can be reused across activities.
     */
    private var progressBar: FullScreenProgress? = null
    private var winProgressBar: FullScreenProgress? = null

    fun show(activity: Activity?) {
        val isAbroad = ConfigCenter.currentConfig().isOversea
        if (isAbroad) {
            kotlin.runCatching {
                ReplaceableUIManager.getInterfaceEvent("Common.Loading").showUI()
            }.onFailure {
                LogUtils.d("show loading error")
            }
        } else {
            activity?.runOnUiThread {
                activity.window.decorView.let { decorView ->
                    if (decorView is ViewGroup) {
                        if (progressBar == null) {
                            progressBar = FullScreenProgress(activity.applicationContext)
                        }
                        // A View can have only one parent, and addView throws
                        // IllegalStateException when it is already attached, so it is detached
                        // first.
                        if (progressBar?.parent != null) {
                            (progressBar?.parent as ViewGroup).removeView(progressBar)
                        }
                        decorView.addView(progressBar)
                    }
                }
            }
        }
    }

    fun hide(activity: Activity?) {
        val isAbroad = ConfigCenter.currentConfig().isOversea
        if (isAbroad) {
            kotlin.runCatching {
                ReplaceableUIManager.getInterfaceEvent("Common.Loading").closeUI()
            }.onFailure {
                LogUtils.d("close loading error")
            }
        } else {
            // If show has never built the view there is nothing to remove, so this returns before
            // posting to the UI thread.
            val localProgress = progressBar ?: return
            activity?.runOnUiThread {
                val decorView = activity.window.decorView
                if (decorView is ViewGroup) {
                    // The view is removed from whatever parent it has now, which may be another
                    // activity's decor view than the one passed in.
                    if (localProgress.parent != null) {
                        (localProgress.parent as ViewGroup).removeView(localProgress)
                    }
                }
            }
        }
    }

    fun show(window: Window?) {
        if (window != null) {
            val decorView = window.decorView
            if (decorView is ViewGroup) {
                if (winProgressBar == null) {
                    // The first window's context is kept in this view until clearWinProgressBar
                    // drops it.
                    winProgressBar = FullScreenProgress(window.context)
                }
                if (winProgressBar?.parent != null) {
                    (winProgressBar?.parent as ViewGroup).removeView(winProgressBar)
                }
                decorView.addView(winProgressBar)
            }
        }
    }

    fun hide(window: Window?) {
        if (winProgressBar == null) return
        val decorView = window?.decorView
        // A null window gives a null decorView, which fails this check, so nothing is removed.
        if (decorView is ViewGroup) {
            if (winProgressBar?.parent != null) {
                (winProgressBar?.parent as ViewGroup).removeView(winProgressBar)
            }
        }
    }

    /**
     * Drops the cached window overlay without detaching it; after this, hide(window) returns early
     * until show(window) builds a new one.
     */
    fun clearWinProgressBar() {
        winProgressBar = null
    }
}
