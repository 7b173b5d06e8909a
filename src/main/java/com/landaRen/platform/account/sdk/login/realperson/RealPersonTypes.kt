/*
 * Declares the real-name query and the callbacks of the real-name and real-person steps.
 * getUserRealnameInfo is a GET whose x-rpc-app_id header defaults to PorteInfo.appId, so callers
 * pass only the sign and the login cookie. Its answer parses into RealnameInfoEntity.
 */
package com.landaren.platform.account.sdk.login.realperson

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.network.CommonResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header

/** The logged account's real-name state: whether a name is bound and the person was checked. */
data class RealnameInfoEntity(
    @SerializedName("realname") val realname: String?,
    @SerializedName("identity_code") val identityCode: String?,
    @SerializedName("is_realname") val isRealname: Boolean,
    @SerializedName("is_realperson") val isRealPerson: Boolean
)

interface IGetRealnameInfoCallback {
    fun onSuccess(data: RealnameInfoEntity?)

    fun onFailed(code: Int, msg: String)
}

/**
 * onSkip is kept apart from onFailed: a page result with code -1 and a closed page both arrive
 * here, not as failures.
 */
interface IPorteRealPersonCallback {
    fun onSuccess(actionType: String?, actionTicket: String?)

    fun onFailed(code: Int, msg: String)

    fun onSkip()
}

interface RealPersonApiService {
    @GET("porte/realperson/info")
    fun getUserRealnameInfo(
        @Header("x-rpc-app_id") appId: String = PorteInfo.appId,
        @Header("x-rpc-sign") sign: String,
        @Header("Cookie") cookie: String
    ): Observable<CommonResponse<RealnameInfoEntity>>
}
