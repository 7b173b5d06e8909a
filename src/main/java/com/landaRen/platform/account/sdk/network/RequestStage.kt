/*
 * Stage codes that progressSubscribe receives as Int, e.g. LOGIN as 1.
 */
package com.landaren.platform.account.sdk.network

enum class RequestStage(val value: Int) {
    LOGIN(1),
    VERIFY(2)
}
