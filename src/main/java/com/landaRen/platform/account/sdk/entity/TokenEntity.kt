/*
 * A token string with its kind; an absent token_type reads as 0.
 */
package com.landaren.platform.account.sdk.entity

import com.google.gson.annotations.SerializedName

data class TokenEntity(
    @SerializedName("token") val tokenStr: String?,
    @SerializedName("token_type") val tokenType: Int
)
