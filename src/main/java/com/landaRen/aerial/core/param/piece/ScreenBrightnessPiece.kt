/*
 * Collects the system screen brightness setting as text under "screen_brightness", or null when
 * DeviceUtil fails to read it.
 */
package com.landaren.aerial.core.param.piece

import android.content.Context
import com.landaren.aerial.core.param.CollectPiece
import com.landaren.aerial.core.param.util.DeviceUtil

internal class ScreenBrightnessPiece : CollectPiece {
    override val name: String
        get() = "screen_brightness"

    override fun doCollect(context: Context): String? {
        return DeviceUtil.getScreenBrightness(context)?.toString()
    }
}
