package com.landaren.platform.account.sdk.utils

object PorteTools {
    private val PHONE = Regex("^\\+?\\d{5,15}$")

    /** A login name made of digits only (an optional leading +), as a phone number is. */
    fun isPhone(text: String): Boolean = PHONE.matches(text)
}
