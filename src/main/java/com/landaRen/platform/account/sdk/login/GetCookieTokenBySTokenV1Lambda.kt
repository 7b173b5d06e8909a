/*
 * Handles a cookie-token refresh that receives the raw Retrofit Response instead of only the
 * parsed body, so that it can read the HTTP headers. A non-null, successful body with a non-empty
 * cookieToken is saved together with the set-cookie header and passed to the optional callback. An
 * invalid-token body triggers logout through the custom handler or LoginManager before failure is
 * reported. Anything else, including a missing body, reports the body's code and message or the
 * defaults.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteTokenManager
import com.landaren.platform.account.sdk.callback.IRefreshTokenCallback
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.entity.GetCookieTokenEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteLogUtils
import retrofit2.Response

internal class GetCookieTokenBySTokenV1Lambda(
    private val callback: IRefreshTokenCallback?
) : Function1<Response<CommonResponse<GetCookieTokenEntity>>, Unit> {
    override operator fun invoke(it: Response<CommonResponse<GetCookieTokenEntity>>) {
        // In Retrofit, body() is null for a non-2xx reply or an empty body, so every branch below
        // checks it.
        val response = it.body()
        if (response != null && response.isSuccess) {
            val cookieToken = response.data?.cookieToken

            if (!cookieToken.isNullOrEmpty()) {
                // OkHttp header lookup ignores case and returns the last set-cookie value, or null
                // when there is none.
                PorteTokenManager.saveCookieTokenV1(cookieToken, it.headers()["set-cookie"])
                callback?.onSuccess(cookieToken)
            } else {
                PorteLogUtils.reportWarning("refresh cookie token response data err!")
                callback?.onFailed(-20018, "网络异常，请检查网络环境后再试")
            }
        } else {
            // Only a body that exists and flags the token as invalid causes a logout; an HTTP
            // error with no body does not.
            if (response != null && response.isTokenInvalid) {
                val logoutHandler = PorteCustomUIHelper.logoutHandler
                if (logoutHandler != null) {
                    logoutHandler(LogoutType.TOKEN, PorteAccountManager.loggedAccount)
                } else {
                    //Token失效 先尝试清理本地数据
                    LoginManager.logout(
                        LogoutType.TOKEN,
                        PorteAccountManager.loggedAccount,
                        null
                    )
                }
                callback?.onFailed(response.retCode ?: -100, response.message ?: "登录态失效，请重新登录")
            } else {
                // A null body ends up here, so both fields fall back to -20010 and the
                // network-error text.
                callback?.onFailed(
                    response?.retCode ?: -20010,
                    response?.message ?: "网络异常，请检查网络环境后再试"
                )
            }
        }
    }

}
