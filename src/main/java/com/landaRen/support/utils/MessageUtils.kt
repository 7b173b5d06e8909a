package com.landaRen.support.utils

/**
 * Log and callback messages made of parts: "title | detail | Exception: message".
 */
object MessageUtils {
    @JvmStatic
    fun makeMessage(vararg parts: Any?): String = parts.joinToString(" | ") {
        if (it is Throwable) "${it.javaClass.simpleName}: ${it.message}" else it.toString()
    }
}
