package com.torvinor.support.base.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import com.landaRen.support.utils.DrawableUtils

/** The SDK's primary button: a solid blue face, darker while pressed. */
class MainStyleButton(context: Context) : Button(context) {
    init {
        isAllCaps = false
        setPadding(0, 0, 0, 0)
        background = DrawableUtils.newSelector(ColorDrawable(Color.parseColor("#3A6FD8")), ColorDrawable(Color.parseColor("#24489A")))
        stateListAnimator = null
    }
}
