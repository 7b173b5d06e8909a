package com.landaren.platform.utilities

import android.content.Context
import android.os.Build

object XDeviceUtils {
    @JvmStatic
    fun getDeviceManufacturer(): String = Build.MANUFACTURER ?: ""

    /** The build's display id, which on a maker's ROM names its OS and version. */
    @JvmStatic
    fun getManufacturerOSVersion(context: Context): String = Build.DISPLAY ?: ""
}
