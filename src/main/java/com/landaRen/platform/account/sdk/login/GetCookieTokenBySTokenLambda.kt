/*
 * Handles a cookie-token refresh response that carries a TokenExchangeEntity. A successful
 * response with a non-empty token string is stored with its expiry in PorteTokenManager before the
 * optional callback is notified. An invalid-token response logs the user out, through the custom
 * logout handler if one is set and otherwise through LoginManager, and then reports failure. Any
 * other failure just reports the code and message, or the defaults.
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

internal class GetCookieTokenBySTokenLambda(
    private val callback: IRefreshTokenCallback?
) : Function1<CommonResponse<TokenExchangeEntity>, Unit> {
    override operator fun invoke(it: CommonResponse<TokenExchangeEntity>) {
        if (it.isSuccess) {
            val cookieToken = it.data?.tokenEntity?.tokenStr
            // When expireTime is missing, 172800 is passed to saveCookieToken instead.
            val cookieTokenExpiredTime = it.data?.expireTime ?: 172800L
            // A success response without a usable token counts as a failure with code -20018, and
            // nothing is saved.
            if (!cookieToken.isNullOrEmpty()) {
                PorteTokenManager.saveCookieToken(cookieToken, cookieTokenExpiredTime)
                callback?.onSuccess(cookieToken)
            } else {
                PorteLogUtils.reportWarning("refresh cookie token V2 response data err!")
                callback?.onFailed(-20018, "网络异常，请检查网络环境后再试")
            }
        } else {
            if (it.isTokenInvalid) {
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
                // Logout has been started before onFailed is called; a missing code defaults to
                // -100.
                callback?.onFailed(it.retCode ?: -100, it.message ?: "登录态失效，请重新登录")
            } else {
                // Ordinary failures leave the stored session alone and report -20010 with a
                // network-error text when the response has no code or message.
                callback?.onFailed(
                    it.retCode ?: -20010,
                    it.message ?: "网络异常，请检查网络环境后再试"
                )
            }
        }
    }

}
