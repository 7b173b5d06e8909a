/*
 * Converts dp to pixels using the system density and reads an activity's current screen size in
 * pixels.
 */
package com.landaren.platform.utilities.ui

import android.app.Activity
import android.content.res.Resources

/**
 * Screen sizes in pixels, for the notch rectangles.
 */
object ScreenTools {
    /**
     * Adding 0.5 rounds to the nearest pixel: 3 dp at density 2.75 is 8.25, plus 0.5 gives 8.
     */
    fun getDp2px(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    fun getScreenWidth(activity: Activity): Int = activity.resources.displayMetrics.widthPixels

    fun getScreenHeight(activity: Activity): Int = activity.resources.displayMetrics.heightPixels
}
