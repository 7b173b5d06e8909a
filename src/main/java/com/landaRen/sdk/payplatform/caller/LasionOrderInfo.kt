package com.landaren.sdk.payplatform.caller

import com.google.gson.annotations.SerializedName

/**
 * The order the cashier pays, as the caller hands it in (extra "orderInfo", JSON).
 */
data class LasionOrderInfo(
    @SerializedName("order_id") val orderId: String? = null,
    @SerializedName("product_name") val productName: String? = null,
    @SerializedName("product_amount") val productAmount: Int = 0,
    @SerializedName("product_id") val productId: String? = null,
    @SerializedName("price_tier") val priceTier: String? = null,
    @SerializedName("custom_pay_info") val customPayInfo: CustomPayInfo? = null
)
