package com.landaren.platform.account.sdk.constant

object ErrorCode {
    /** The server's answers for a token it no longer accepts. */
    private val TOKEN_INVALID = setOf(-100, -3100)

    @JvmStatic
    fun isTokenInvalid(code: Int): Boolean = code in TOKEN_INVALID
}
