/*
 * Account kinds, each with an integer code from 0 (UN_KNOWN) to 6.
 */
package com.landaren.platform.account.sdk.constant

enum class AccountType(val type: Int) {
    UN_KNOWN(0),
    MYS_ACCOUNT(1),
    TAP_ACCOUNT(2),
    PHONE_ACCOUNT(3),
    EMAIL_ACCOUNT(4),
    USERNAME_ACCOUNT(5),
    GUEST_ACCOUNT(6)
}
