package com.landaren.platform.account.sdk.entity

import com.google.gson.annotations.SerializedName

/** The app an authorize key belongs to (auth-login config, on the CDN). */
data class AuthLoginEntity(
    @SerializedName("app_id") val appId: String?,
    @SerializedName("app_display_name") val appDisplayName: String?,
    @SerializedName("app_icon") val appIcon: String?
)

data class AuthTicketEntity(@SerializedName("ticket") val ticket: String?)

/** The DouYin cloud's login: the game code and the open ids of both sides. */
data class GetGameCodeByDouyinEntity(
    @SerializedName("game_code") val gameCode: String?,
    @SerializedName("open_id") val gameOpenId: String?,
    @SerializedName("douyin_open_id") val douyinOpenId: String?
)

/** The masked number of a DouYin phone token. */
data class PreLoginDouYinEntity(@SerializedName("mobile") val mobile: String?)
