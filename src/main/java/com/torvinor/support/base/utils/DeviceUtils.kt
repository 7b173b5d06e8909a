/*
 * Static, Java-callable access to the device manufacturer, taken from XDeviceUtils.
 */
package com.torvinor.support.base.utils

import com.landaren.platform.utilities.XDeviceUtils

object DeviceUtils {
    @JvmStatic
    fun getDeviceManufacturer(): String = XDeviceUtils.getDeviceManufacturer()
}
