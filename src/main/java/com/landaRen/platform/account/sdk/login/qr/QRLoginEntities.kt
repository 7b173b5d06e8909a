package com.landaren.platform.account.sdk.login.qr

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.sdk.network.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** What was scanned: a V1 (in-game) code, with its biz key, or a V2 passport code. */
data class ScannedUrlInfo(val isV1: Boolean, val bizKey: String = "")

/** The device that shows the QR code, as the confirm screen names it. */
data class ScanQRLoginEntity(
    @SerializedName("client_type") val clientType: Int?,
    @SerializedName("app_name") val appName: String?,
    @SerializedName("device_name") val deviceName: String?
)

data class PandaQRScanEntity(@SerializedName("passport_qr_url") val passportQRUrl: String?)

/** The QR login: the logged account scans, confirms or cancels another device's code. */
interface QRLoginApiService {
    @POST("porte/qr/scan")
    fun scanQRLogin(
        @Header("x-rpc-sign") sign: String,
        @Header("Cookie") cookie: String,
        @Body requestBody: RequestBody
    ): Observable<CommonResponse<ScanQRLoginEntity>>

    @POST("porte/qr/confirm")
    fun confirmQRLogin(
        @Header("x-rpc-sign") sign: String,
        @Header("Cookie") cookie: String,
        @Body requestBody: RequestBody
    ): Observable<Response<CommonResponse<Any?>>>

    @POST("porte/qr/cancel")
    fun cancelQRLogin(
        @Header("x-rpc-sign") sign: String,
        @Header("Cookie") cookie: String,
        @Body requestBody: RequestBody
    ): Observable<CommonResponse<Any?>>

    /** On the panda host (the V1 code's game server). */
    @POST("combo/panda/qrcode/scan")
    fun pandaQRScan(@Body requestBody: RequestBody): Observable<CommonResponse<PandaQRScanEntity>>
}
