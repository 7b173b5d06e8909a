package com.landaren.platform.utilities

object XDeviceUtils {
    /** The Android system property name, or null when it is unset or can't be read. */
    fun getSystemProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, name) as? String
    } catch (e: Exception) {
        null
    }?.takeIf { it.isNotEmpty() }
}
