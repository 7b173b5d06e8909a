package com.landaRen.support.utils

object StringUtils {
    /** String.format that gives the format itself back when the arguments do not fit it. */
    @JvmStatic
    fun safeFormat(format: String, vararg args: Any?): String =
        try {
            String.format(format, *args)
        } catch (e: Exception) {
            LogUtils.w(e)
            format
        }
}
