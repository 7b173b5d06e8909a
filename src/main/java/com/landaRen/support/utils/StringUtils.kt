package com.landaRen.support.utils

/**
 * String.format that never throws: a format that does not fit its arguments comes back as it is.
 */
object StringUtils {
    @JvmStatic
    fun safeFormat(format: String, vararg args: Any?): String = try {
        String.format(format, *args)
    } catch (e: Exception) {
        format
    }
}
