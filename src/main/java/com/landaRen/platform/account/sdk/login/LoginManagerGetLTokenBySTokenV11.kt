/*
 * Handles the raw Retrofit response of a request for an ltoken, reading the body to judge success
 * and the headers for the cookie. On success the token is saved together with the set-cookie
 * header value and passed to the callback. A token-invalid body triggers logout, through the
 * custom handler if one is set, before the callback is failed.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.PorteTokenManager
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.callback.IRefreshTokenCallback
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.entity.GetLTokenEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteLogUtils

import retrofit2.Response

internal class LoginManagerGetLTokenBySTokenV11(private val callback: IRefreshTokenCallback?) :
    Function1<Response<CommonResponse<GetLTokenEntity>>, Unit> {

    override fun invoke(it: Response<CommonResponse<GetLTokenEntity>>) {
        // A null body counts as failure, since a null compared with true is false.
        if (it.body()?.isSuccess == true) {
            val lTokenValue = it.body()?.data?.lToken
            if (lTokenValue.isNullOrEmpty()) {
                PorteLogUtils.reportWarning("refresh ltoken response data err!")
                callback?.onFailed(
                    -20018,
                    "网络异常，请检查网络环境后再试"
                )
            } else {
                // If the set-cookie header is absent, null is passed along with the token.
                PorteTokenManager.saveLTokenV1(lTokenValue, it.headers()["set-cookie"])
                callback?.onSuccess(lTokenValue)
            }
        } else {
            // 如果登录态失效，直接登出
            if (it.body()?.isTokenInvalid == true) {
                if (PorteCustomUIHelper.logoutHandler != null) {
                    PorteCustomUIHelper.logoutHandler?.invoke(
                        LogoutType.TOKEN,
                        PorteAccountManager.loggedAccount
                    )
                } else {
                    LoginManager.logout(
                        LogoutType.TOKEN,
                        PorteAccountManager.loggedAccount,
                        null
                    )
                }
                callback?.onFailed(
                    it.body()?.retCode ?: -100,
                    it.body()?.message ?: "登录态失效，请重新登录"
                )
            } else {
                // Without a body the HTTP status code stands in for retCode, e.g. a 500 response
                // with no body fails with code 500.
                callback?.onFailed(
                    it.body()?.retCode ?: it.code(),
                    it.body()?.message ?: "网络异常，请检查网络环境后再试"
                )
            }
        }
    }
}
