/*
 * Three signed POSTs of the third-party login, each taking an x-rpc-sign header and a prepared
 * body. The two login calls return the whole Response, so the handler gets the status and headers
 * along with the LoginEntity. The ticket call only needs the parsed TapActionTicketEntity.
 */
package com.landaren.platform.account.sdk.login.tap

import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** Third-party (TapTap) login: by its token, or by the ticket of a phone bound on the web. */
interface TapLoginApiServices {
    @POST("porte/thirdparty/login")
    fun loginByThirdparty(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<LoginEntity>>>

    @POST("porte/thirdparty/login_by_ticket")
    fun loginByThirdpartyBindMobileTicket(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<LoginEntity>>>

    @POST("porte/thirdparty/bind_mobile_ticket")
    fun createThirdpartyBindMobileActionTicket(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<TapActionTicketEntity>>
}
