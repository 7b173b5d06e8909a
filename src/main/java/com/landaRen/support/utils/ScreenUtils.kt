package com.landaRen.support.utils

import android.content.Context

/** The SDK's sizes are design px on a screen whose shorter side is 750 px. */
object ScreenUtils {
    private const val DESIGN_MIN_SIDE = 750

    @JvmStatic
    fun getMinScreenPx(context: Context): Int =
        context.resources.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }

    @JvmStatic
    fun getDesignPx(context: Context, px: Int): Int = px * getMinScreenPx(context) / DESIGN_MIN_SIDE

    @JvmStatic
    fun getDesignPx(context: Context, px: Float): Int = (px * getMinScreenPx(context) / DESIGN_MIN_SIDE).toInt()
}
