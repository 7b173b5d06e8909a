/*
 * Retrofit calls of the account server, returned as RxJava Observables. Paths come from
 * LoginRequestPath, except for the three auth calls, which use literal paths. Stokens and web
 * tokens travel in the Cookie header, other inputs in the body. The two login-screen calls that
 * take x-rpc-aigis are sent again with a passed GeeTest check's value.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.entity.AuthLoginEntity
import com.landaren.platform.account.sdk.entity.AuthTicketEntity
import com.landaren.platform.account.sdk.entity.CrossLoginTokenEntity
import com.landaren.platform.account.sdk.entity.GetCookieTokenEntity
import com.landaren.platform.account.sdk.entity.GetLTokenEntity
import com.landaren.platform.account.sdk.entity.GetTokenByOldTokenEntity
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.entity.LoginVerifyEntity
import com.landaren.platform.account.sdk.entity.SendCaptchaEntity
import com.landaren.platform.account.sdk.entity.SwitchStatusEntity
import com.landaren.platform.account.sdk.entity.TokenExchangeEntity
import com.landaren.platform.account.sdk.entity.VerifyUserInfoEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The account server. Every request carries its sign (header x-rpc-sign); a service that reads
 * response headers (risk, GeeTest, set-cookie) answers the raw Response.
 */
interface LoginApiService {
    /**
     * The response header carries any GeeTest challenge. LoginByPasswordGeeVerifyCallback repeats
     * this call through LoginManager.loginByPassword with the check's result, which
     * JiyanUtils.loginGeeTest builds as the session id, a semicolon and the Base64 result.
     */
    @POST(LoginRequestPath.LOGIN_BY_PASSWORD)
    fun loginByPassword(
        @Header("x-rpc-aigis") aigis: String,
        @Header("x-rpc-sign") sign: String,
        @Body body: RequestBody
    ): Observable<Response<CommonResponse<LoginEntity>>>

    /**
     * Same challenge round as the password login; SendLoginCaptchaGeeVerifyCallback repeats it
     * through LoginManager.sendLoginCaptcha.
     */
    @POST(LoginRequestPath.SEND_LOGIN_CAPTCHA)
    fun sendLoginCaptcha(
        @Header("x-rpc-aigis") aigis: String,
        @Header("x-rpc-sign") sign: String,
        @Body body: RequestBody
    ): Observable<Response<CommonResponse<SendCaptchaEntity>>>

    /**
     * There is no x-rpc-aigis header here. The raw Response lets AccountUnlocked fall back to the
     * HTTP status when the body is missing.
     */
    @POST(LoginRequestPath.LOGIN_BY_MOBILE_CAPTCHA)
    fun loginByMobileCaptcha(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<LoginEntity>>>

    /**
     * One-key login, returned raw like the SMS login so that its risk and lock steps can read the
     * headers.
     */
    @POST(LoginRequestPath.LOGIN_BY_FLASH)
    fun loginByFlash(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<LoginEntity>>>

    /**
     * Not wrapped in Response, so no header of this answer is read; its toAccount gives null when
     * user_info is absent.
     */
    @POST(LoginRequestPath.GET_TOKEN_BY_GAME_TOKEN)
    fun getTokenByGameToken(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<GetTokenByOldTokenEntity>>

    /**
     * The stoken goes in the Cookie header and no body is sent.
     */
    @POST(LoginRequestPath.GET_TOKEN_BY_S_TOKEN)
    fun getTokenBySToken(@Header("Cookie") cookie: String, @Header("x-rpc-sign") sign: String): Observable<CommonResponse<GetTokenByOldTokenEntity>>

    /**
     * Its token arrives as new_token, not as token.
     */
    @POST(LoginRequestPath.LOGIN_VERIFY)
    fun loginVerify(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<LoginVerifyEntity>>

    @POST(LoginRequestPath.GET_USER_INFO)
    fun getUserInfo(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<VerifyUserInfoEntity>>

    /**
     * The data part is read as Any, with no typed fields.
     */
    @POST(LoginRequestPath.LOGOUT)
    fun logout(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<Any>>

    @POST(LoginRequestPath.CREATE_ACTION_TICKET_BY_TOKEN)
    fun createActionTicketByToken(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<Any?>>

    /**
     * TokenExchangeEntity.toAccount turns the answer into an Account only when a token came back.
     */
    @POST(LoginRequestPath.EXCHANGE_TOKEN)
    fun exchangeToken(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<CommonResponse<TokenExchangeEntity>>

    /**
     * Both web-token refreshes return the raw Response so that set-cookie headers can be read; the
     * stoken rides in Cookie.
     */
    @GET(LoginRequestPath.GET_COOKIE_TOKEN_BY_S_TOKEN)
    fun getCookieAccountInfoBySToken(
        @Header("x-rpc-sign") sign: String,
        @Header("Cookie") cookie: String
    ): Observable<Response<CommonResponse<GetCookieTokenEntity>>>

    @GET(LoginRequestPath.GET_LTOKEN_BY_S_TOKEN)
    fun getLTokenBySToken(@Header("x-rpc-sign") sign: String, @Header("Cookie") cookie: String): Observable<Response<CommonResponse<GetLTokenEntity>>>

    /**
     * Both checks read data as Any; the web token to check goes in Cookie.
     */
    @GET(LoginRequestPath.GET_USER_ACCOUNT_INFO_BY_COOKIE_TOKEN)
    fun getUserAccountInfoByCookieToken(@Header("x-rpc-sign") sign: String, @Header("Cookie") cookie: String): Observable<CommonResponse<Any>>

    @GET(LoginRequestPath.GET_USER_ACCOUNT_INFO_BY_LTOKEN)
    fun getUserAccountInfoByLToken(@Header("x-rpc-sign") sign: String, @Header("Cookie") cookie: String): Observable<CommonResponse<Any>>

    /**
     * Both answer only a url, which may be null.
     */
    @POST(LoginRequestPath.CREATE_CROSS_LOGIN_TOKEN)
    fun createCrossLoginToken(
        @Header("x-rpc-sign") sign: String,
        @Header("Cookie") cookie: String,
        @Body body: RequestBody
    ): Observable<CommonResponse<CrossLoginTokenEntity>>

    @POST(LoginRequestPath.CREATE_CROSS_LOGIN_TOKEN_BY_GAME_TOKEN)
    fun createCrossLoginTokenByGameToken(
        @Header("x-rpc-sign") sign: String,
        @Header("Cookie") cookie: String,
        @Body body: RequestBody
    ): Observable<CommonResponse<CrossLoginTokenEntity>>

    /**
     * Both reactivations answer a LoginEntity in a raw Response, like the logins, so a risk check
     * can follow. ReactivateRiskPassed then hands the passed answer to
     * ReactivateManager.afterReactivateAndRisk.
     */
    @POST(LoginRequestPath.REACTIVATE_ACCOUNT)
    fun reactivateAccount(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<LoginEntity>>>

    @POST(LoginRequestPath.REACTIVATE_BIZ_ACCOUNT)
    fun reactivateBizAccount(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<LoginEntity>>>

    /** On the CDN base url. */
    @GET(LoginRequestPath.GET_SWITCH_STATUS)
    fun getSwitchStatus(
        @Header("x-rpc-sign") sign: String,
        @Query("app_id") appId: String,
        @Query("platform") platform: Int?
    ): Observable<CommonResponse<SwitchStatusEntity>>

    /** The app of an authorize key, on the CDN base url. */
    @GET("porte/auth/config")
    fun getAuthLoginConfig(
        @Header("x-rpc-sign") sign: String,
        @Query("authorize_key") authorizeKey: String
    ): Observable<CommonResponse<AuthLoginEntity>>

    /** The logged account authorises another app's login. */
    @POST("porte/auth/ticket")
    fun createAuthTicket(
        @Header("x-rpc-sign") sign: String,
        @Header("Cookie") cookie: String,
        @Body body: RequestBody
    ): Observable<CommonResponse<AuthTicketEntity>>

    /**
     * A login answer in a raw Response like the other logins, on a literal path.
     */
    @POST("porte/auth/login")
    fun loginByAuthTicket(@Header("x-rpc-sign") sign: String, @Body body: RequestBody): Observable<Response<CommonResponse<LoginEntity>>>
}
