package com.landaren.platform.account.sdk.login.tap

import com.google.gson.annotations.SerializedName

/**
 * Tap Action Ticket创建后拿到的参数
 *
 * @property actionTicket [String]
 */
data class TapActionTicketEntity(
    @SerializedName("action_ticket")
    val actionTicket: String?
)
