package com.landaren.platform.account.sdk.config

import com.google.gson.annotations.SerializedName
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/** The account SDK's remote switches: the phone blacklist and the game bizs QR codes may name. */
data class PorteBoxConfig(
    @SerializedName("phone_black_list") val getPhoneBlackList: BlackListConfig?,
    @SerializedName("scan_game_bizs") val scanGameBizs: List<String>?
)

data class ManufacturerConfig(
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("disabled_versions") val disabledVersions: List<String>?,
    @SerializedName("timeout") val timeout: Long
)

/** [disabled]: the device is on the blacklist; [timeout]: how long to wait for it (ms). */
data class ManufacturerCheckResult(val disabled: Boolean, val timeout: Long)

interface ConfigApiService {
    @GET("porte/box/config")
    fun getBoxConfig(@Query("app_id") appId: String, @Query("client_type") clientType: String): Observable<PorteBoxConfig>
}
