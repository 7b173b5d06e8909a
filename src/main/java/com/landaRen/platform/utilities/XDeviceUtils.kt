package com.landaren.platform.utilities

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Device facts the SDK reports; memory in bytes, below 0 when unknown.
 */
object XDeviceUtils {
    /** The Android system property name, or null when it is unset or can't be read. */
    fun getSystemProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, name) as? String
    } catch (e: Exception) {
        null
    }?.takeIf { it.isNotEmpty() }

    /** What the Java heap may still grow by: its limit less what is in use. */
    fun getJavaHeapMemRemaining(): Long = runCatching {
        val runtime = Runtime.getRuntime()
        runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    }.getOrDefault(-1L)

    fun getRamSpaceRemaining(context: Context): Long = runCatching {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        info.availMem
    }.getOrDefault(-1L)

    @JvmStatic
    fun getDeviceManufacturer(): String = Build.MANUFACTURER ?: ""

    /** The build's display id, which on a maker's ROM names its OS and version. */
    @JvmStatic
    fun getManufacturerOSVersion(context: Context): String = Build.DISPLAY ?: ""
}
