/*
 * Holds the relative endpoint paths that login requests append to a base url. Each one is a
 * compile-time constant, so callers inline the string and pick up a change only when they are
 * recompiled. No path starts with '/'; when joined to a base url that ends in '/', this keeps that
 * base url's own path.
 */
package com.landaren.platform.account.sdk.login

/** The paths of the account server's endpoints, under PorteInfo's login (or CDN) base url. */
object LoginRequestPath {
    /**
     * Every value starts with porte/. Several paths differ only in their last segment, so a slip
     * in that segment reaches another endpoint instead of failing.
     */
    const val LOGIN_BY_PASSWORD = "porte/login/password"
    const val SEND_LOGIN_CAPTCHA = "porte/login/captcha/send"
    const val LOGIN_BY_MOBILE_CAPTCHA = "porte/login/captcha"
    const val LOGIN_BY_FLASH = "porte/login/flash"
    const val GET_TOKEN_BY_GAME_TOKEN = "porte/token/by_game_token"
    const val GET_TOKEN_BY_S_TOKEN = "porte/token/by_stoken"
    const val LOGIN_VERIFY = "porte/login/verify"
    const val GET_USER_INFO = "porte/user/info"
    const val LOGOUT = "porte/logout"
    const val CREATE_ACTION_TICKET_BY_TOKEN = "porte/ticket/action"
    const val EXCHANGE_TOKEN = "porte/token/exchange"
    const val GET_COOKIE_TOKEN_BY_S_TOKEN = "porte/token/cookie_token"
    const val GET_LTOKEN_BY_S_TOKEN = "porte/token/ltoken"
    const val GET_USER_ACCOUNT_INFO_BY_COOKIE_TOKEN = "porte/account/by_cookie_token"
    const val GET_USER_ACCOUNT_INFO_BY_LTOKEN = "porte/account/by_ltoken"
    const val CREATE_CROSS_LOGIN_TOKEN = "porte/cross/token"
    const val CREATE_CROSS_LOGIN_TOKEN_BY_GAME_TOKEN = "porte/cross/token_by_game_token"
    const val REACTIVATE_ACCOUNT = "porte/reactivate"
    const val REACTIVATE_BIZ_ACCOUNT = "porte/reactivate/biz"
    const val GET_SWITCH_STATUS = "porte/config/switch"
}
