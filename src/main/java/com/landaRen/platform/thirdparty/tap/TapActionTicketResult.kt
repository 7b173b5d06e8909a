/*
 * The two outcomes of a ticket action: success or failure.
 */
package com.landaren.platform.thirdparty.tap

enum class TapActionTicketResult {
    SUCCESS,
    FAILED
}
