/*
 * Gson model holding the optional valid_until string of a VIP entry.
 */
package com.landaren.combo.account.goods.entry

import com.google.gson.annotations.SerializedName

data class RemoteEntryGoodsVip(
    @SerializedName("valid_until")
    val validUntil: String?
)
