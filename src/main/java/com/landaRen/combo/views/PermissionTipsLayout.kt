package com.landaren.combo.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The description shown above the system's permission prompt: why the permission is asked, in a
 * white card at the top of the screen.
 */
class PermissionTipsLayout(context: Context, description: String) : FrameLayout(context) {
    init {
        val pad = (16 * resources.displayMetrics.density).toInt()
        addView(TextView(context).apply {
            text = description
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
            setPadding(pad, pad, pad, pad)
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
    }
}
