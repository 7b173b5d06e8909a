/*
 * Token kinds, each with an integer code from 1 to 4.
 */
package com.landaren.platform.account.sdk.constant

enum class TokenType(val type: Int) {
    TOKEN_TYPE_STOKEN(1),
    TOKEN_TYPE_COOKIE_TOKEN(2),
    TOKEN_TYPE_LTOKEN(3),
    TOKEN_TYPE_GAME_TOKEN(4)
}
