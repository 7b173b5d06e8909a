/*
 * Fallback failure text: a Chinese network-error message that AccountUnlocked uses.
 */
package com.landaren.platform.account.sdk.login

object LoginConstant {
    const val NETWORK_INTERNAL_ERROR_MESSAGE = "网络异常，请检查网络环境后再试"
}
