/*
 * Handles the parsed response of an exchange that yields an ltoken. On success it stores the token
 * with its expiry and passes it to the callback; otherwise it reports a failure. A token-invalid
 * response also ends the session first, through the custom logout handler when one is set or
 * through LoginManager.logout otherwise, and only then does the callback hear of the failure.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteTokenManager
import com.landaren.platform.account.sdk.callback.IRefreshTokenCallback
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.entity.TokenExchangeEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteLogUtils

internal class LoginManagerGetLTokenBySToken1(
    private val callback: IRefreshTokenCallback?
) : Function1<CommonResponse<TokenExchangeEntity>, Unit> {

    override fun invoke(it: CommonResponse<TokenExchangeEntity>) {
        if (it.isSuccess) {
            val lTokenValue = it.data?.tokenEntity?.tokenStr
            // A missing expireTime falls back to the fixed value, so saveLToken always receives a
            // non-null cache time.
            val cacheTime = it.data?.expireTime ?: 31536000L //365天
            // A success response whose token is null or empty is still treated as a failure,
            // reported with a fixed code and the network-error text.
            if (lTokenValue.isNullOrEmpty()) {
                PorteLogUtils.reportWarning("refresh ltoken V2 response data err!")
                callback?.onFailed(
                    -20018,
                    "网络异常，请检查网络环境后再试"
                )
            } else {
                PorteTokenManager.saveLToken(lTokenValue, cacheTime)
                callback?.onSuccess(lTokenValue)
            }
        } else {
            // 如果登录态失效，直接登出
            if (it.isTokenInvalid) {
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
                // Failure is reported after logout has been started; a missing retCode or message
                // falls back to -100 and the re-login text.
                callback?.onFailed(
                    it.retCode ?: -100,
                    it.message ?: "登录态失效，请重新登录"
                )
            } else {
                // Other failures leave the session alone, e.g. a response with no retCode and no
                // message fails with -20010 and the network-error text.
                callback?.onFailed(
                    it.retCode ?: -20010,
                    it.message ?: "网络异常，请检查网络环境后再试"
                )
            }
        }
    }
}
