/*
 * Declares the four risk POST endpoints as Retrofit calls. Each takes the x-rpc-sign header and a
 * prepared body, and emits the server's CommonResponse, whose retcode the subscriber checks.
 */
package com.landaren.platform.account.sdk.risk

import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** The account server's risk checks (login base url). */
interface RiskApiService {
    @POST("porte/risk/mark")
    fun markRiskAction(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<Any?>>

    @POST("porte/risk/check")
    fun checkRiskVerified(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<LoginEntity>>

    /**
     * The GeeTestParam it returns carries the captcha id that GeeTestTicketCallback hands to
     * JiyanUtils.verify.
     */
    @POST("porte/risk/captcha/create")
    fun createBySmartCaptchaTicket(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<GeeTestParam>>

    @POST("porte/risk/captcha/check")
    fun checkSmartCaptcha(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<Any?>>
}
