package com.landaren.aerial.core.network

import com.google.gson.annotations.SerializedName

/**
 * blackList is a JSON array of BlackListItem, params a JSON object such as
 * {"allowed_fields":["oaid","ua"]}; interval is the reporter's delay in seconds.
 */
data class UploadConfig(
    val enabled: Boolean,
    @SerializedName("black_list") val blackList: String?,
    val params: String?,
    val interval: Int
)

data class BlackListItem(
    val device: String?,
    @SerializedName("os_version") val osVersion: String?
)
