package com.landaren.combo.account.goods.entry

import com.google.gson.annotations.SerializedName

/**
 * One item of "goods_list"; purchase_eligible false with a code marks an item the role may not buy yet.
 */
data class RemoteEntryGoods(
    @SerializedName("goods_id") val goodsId: String?,
    @SerializedName("goods_type") val goodsType: String?,
    @SerializedName("level_min") val levelMin: Int?,
    @SerializedName("purchase_eligible") val purchaseEligible: Boolean?,
    @SerializedName("purchase_ineligible_code") val purchaseIneligibleCode: Int?
)
