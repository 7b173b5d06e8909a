package com.landaren.sdk.payplatform.caller

import com.google.gson.annotations.SerializedName

/**
 * Where a payment comes from when it is not the game itself (e.g. a cloud game) and its client type.
 */
data class CustomPayInfo(
    @SerializedName("pay_from_type") var payFromType: String? = null,
    @SerializedName("client_type") var clientType: String? = null
)
