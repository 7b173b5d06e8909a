/*
 * Declares the cashier server's four calls for Retrofit, each returning an RxJava Observable. The
 * two POST calls wrap the body in Retrofit's Response, so callers can see the HTTP status and
 * headers; the GET calls give only the decoded body. The caller passes the headers at every call.
 */
package com.landaren.sdk.payplatform.cashier.repository

import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryCheckOrder
import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryCreateOrder
import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryListPayPlat
import com.landaren.sdk.payplatform.cashier.entry.TokenResponse
import com.landaren.sdk.payplatform.network.RemoteResponse
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query

/** The cashier server's API, relative to LasionConfig.currentNativeInnerEnv.domain. */
interface RemoteSource {
    /**
     * support_qr is always sent and defaults to true.
     */
    @GET("pay_plat/list")
    fun getPayPlatList(
        @Query("not_install_pay_app") notInstallPayApp: Boolean,
        @Query("support_qr") supportQr: Boolean = true,
        @HeaderMap headers: Map<String, String>
    ): Observable<RemoteResponse<RemoteEntryListPayPlat>>

    @POST("order/create")
    fun createPayPlatOrder(
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @HeaderMap headers: Map<String, String>
    ): Observable<Response<RemoteResponse<RemoteEntryCreateOrder>>>

    /**
     * Retrofit leaves a null order_id out of the query.
     */
    @GET("order/check")
    fun checkOrderStates(
        @Query("order_id") orderId: String?,
        @HeaderMap headers: Map<String, String>
    ): Observable<RemoteResponse<RemoteEntryCheckOrder>>

    /**
     * Returns the token and the page for a QR payment made on another device.
     */
    @POST("qr/token")
    fun getOrderToken(
        @Body body: Map<String, @JvmSuppressWildcards Any>,
        @HeaderMap headers: Map<String, String>
    ): Observable<Response<RemoteResponse<TokenResponse>>>
}
