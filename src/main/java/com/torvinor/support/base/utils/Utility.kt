package com.torvinor.support.base.utils

object Utility {
    /** Whether text is a whole number (an optional sign and digits) that fits an Int. */
    @JvmStatic
    fun numberValid(text: String?): Boolean = text?.toIntOrNull() != null
}
