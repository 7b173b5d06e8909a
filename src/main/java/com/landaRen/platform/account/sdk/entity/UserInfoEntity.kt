/*
 * The user profile that a login or token answer carries, as Gson maps it.
 */
package com.landaren.platform.account.sdk.entity

import com.google.gson.annotations.SerializedName

/**
 * is_email_verify is a plain Int, so Gson reads an absent value as 0; every other field may be
 * null.
 */
data class UserInfoEntity(
    @SerializedName("aid") val aid: String?,
    @SerializedName("mid") val mid: String?,
    @SerializedName("account_name") val accountName: String?,
    @SerializedName("area_code") val areaCode: String?,
    @SerializedName("mobile") val mobile: String?,
    @SerializedName("safe_area_code") val safeAreaCode: String?,
    @SerializedName("safe_mobile") val safeMobile: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("is_email_verify") val isEmailVerify: Int,
    @SerializedName("realname") val realname: String?,
    @SerializedName("identity_code") val identityCode: String?,
    @SerializedName("links") val linkEntities: List<LinkEntity>?
)

/**
 * One linked third-party account: its name and the nickname there.
 */
data class LinkEntity(
    @SerializedName("thirdparty") val thirdparty: String?,
    @SerializedName("nickname") val nickname: String?
)
