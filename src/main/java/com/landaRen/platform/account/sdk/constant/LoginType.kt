/*
 * Login methods, each with an integer code from 0 (UN_KNOWN) to 8.
 */
package com.landaren.platform.account.sdk.constant

enum class LoginType(val type: Int) {
    UN_KNOWN(0),
    PWD_LOGIN(1),
    SMS_LOGIN(2),
    GUEST_LOGIN(3),
    ONEKEY_LOGIN(4),
    TAP_LOGIN(5),
    MYS_AUTH(6),
    QR_LOGIN(7),
    DOUYIN_LOGIN(8)
}
