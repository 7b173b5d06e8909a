package com.landaren.sdk.payplatform.cashier.entry

import com.google.gson.annotations.SerializedName

/** One way to pay the cashier offers, e.g. ALIPAY/ALIPAY; name is what the button shows. */
data class PayPlat(
    @SerializedName("pay_plat") val payPlat: String? = null,
    @SerializedName("pay_type") val payType: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("market_id") val marketId: String? = null
)

data class PayPlatForToken(
    @SerializedName("pay_plat") val payPlat: String?,
    @SerializedName("pay_type") val payType: String?
)

data class ChannelPromotion(@SerializedName("promotion_id") val promotionId: String? = null)

data class RemoteEntryListPayPlat(@SerializedName("pay_plats") val payPlats: List<PayPlat>? = null)

/** A created order: params go to the pay app's SDK, url to a web pay page. */
data class RemoteEntryCreateOrder(
    @SerializedName("order_no") val orderNo: String? = null,
    @SerializedName("pay_plat") val payPlat: String? = null,
    @SerializedName("pay_type") val payType: String? = null,
    @SerializedName("params") val params: String? = null,
    @SerializedName("url") val url: String? = null
)

data class RemoteEntryCheckOrder(
    @SerializedName("order_no") val orderNo: String? = null,
    @SerializedName("status") val status: String? = null
) {
    fun success(): Boolean = status == "PAID"
}

/** The token of a QR payment and the page the other device opens with it. */
data class TokenResponse(
    @SerializedName("token") val token: String? = null,
    @SerializedName("url") val url: String? = null
)

data class TokenMeta(
    @SerializedName("lang") val lang: String,
    @SerializedName("cashier_type") val cashierType: String,
    @SerializedName("pay_plats") val payPlats: List<PayPlatForToken>,
    @SerializedName("client_type") val clientType: String,
    @SerializedName("game_biz") val gameBiz: String,
    @SerializedName("sdk_version") val sdkVersion: String,
    @SerializedName("cashier_model_id") val cashierModelId: String,
    @SerializedName("lifecycle_id") val lifecycleId: String,
    @SerializedName("ext") val ext: String
)
