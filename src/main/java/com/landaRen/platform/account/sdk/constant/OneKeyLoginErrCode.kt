package com.landaren.platform.account.sdk.constant

/** Where a one-key login failed: at the carrier or at the account server. */
enum class OneKeyLoginErrCode(val code: Int) {
    CARRIER(1),
    PASSPORT(2)
}
