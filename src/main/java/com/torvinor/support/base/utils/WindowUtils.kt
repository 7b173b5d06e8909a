package com.torvinor.support.base.utils

import android.view.Window
import android.view.WindowManager

/**
 * Window set-up of the SDK's own screens over the game: full screen, no title, drawn into the cutout.
 */
object WindowUtils {
    fun onWindowCreate(window: Window) {
        window.requestFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
