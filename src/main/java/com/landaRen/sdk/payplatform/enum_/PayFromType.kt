/*
 * The source of a payment, as the lowercase text each value carries.
 */
package com.landaren.sdk.payplatform.enum_

enum class PayFromType(val value: String) {
    GAME("game"),
    CLOUD("cloud")
}
