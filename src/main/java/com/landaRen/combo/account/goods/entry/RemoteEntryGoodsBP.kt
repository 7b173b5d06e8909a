/*
 * Gson model holding the optional type field of a goods entry.
 */
package com.landaren.combo.account.goods.entry

import com.google.gson.annotations.SerializedName

data class RemoteEntryGoodsBP(
    @SerializedName("type")
    val type: String?
)
