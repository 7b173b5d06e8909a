package com.landaren.platform.account.sdk.constant

/**
 * GAME_LOGOUT: memory only; DELETE: the stored account and its web tokens; TOKEN: the stored
 * account (its token failed); SERVER: as DELETE, then the server's logout.
 */
enum class LogoutType {
    GAME_LOGOUT,
    DELETE,
    TOKEN,
    SERVER
}
