/*
 * Shows a rounded square in the pay loading colour with a white rounded bar centred in it, which
 * LoadingImageView rotates. The rotation starts when the layout is attached to a window and pauses
 * when it is detached.
 */
package com.torvinor.module.pay.platform.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.landaRen.Planet.R
import com.landaren.sdk.payplatform.cashier.view.base.LoadingImageView

/**
 * The loading square of the pay "change icon" dialog: a bar spinning on the dimmed loading colour.
 */
class ChangeIconLoadingLayout(context: Context) : FrameLayout(context) {
    /**
     * The bar is a 12 by 64 white rounded rectangle. setSize gives the drawable an intrinsic size,
     * so WRAP_CONTENT has something to measure.
     */
    private val spinner = LoadingImageView(context).apply {
        setImageDrawable(GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 6f
            setSize(12, 64)
        })
    }

    init {
        background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(context, R.color.color_lasion_pay_loading_bg))
            cornerRadius = 16f
        }
        addView(spinner, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /**
     * Starting here rather than in init keeps the rotation limited to the time the view is in a
     * window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        spinner.tryStartRotate()
    }

    override fun onDetachedFromWindow() {
        spinner.tryPauseRotate()
        super.onDetachedFromWindow()
    }
}
