package com.torvinor.framework.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * The full-screen loading overlay: a dimmed layer that takes every touch, with a spinner in the
 * middle.
 */
class FullScreenProgress(context: Context) : FrameLayout(context) {
    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.argb(0x66, 0, 0, 0))
        isClickable = true
        addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
