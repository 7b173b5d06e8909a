/*
 * Handles the reply to exchanging an old token for a new one for the account found by stuid. On
 * success, the stored account is cleared before the new login is completed. On failure, only an
 * invalid token clears it, and other errors leave it in place.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.GetTokenByOldTokenEntity
import com.landaren.platform.account.sdk.network.CommonResponse

class LoginBySTokenCallback(
    private val stuid: String,
    private val loginType: Int?,
    private val accountType: Int?,
    private val callback: ILoginCallback?
) : Function1<CommonResponse<GetTokenByOldTokenEntity>, Unit> {

    override fun invoke(result: CommonResponse<GetTokenByOldTokenEntity>) {
        if (result.isSuccess()) {
            // Clearing happens before afterSTokenLogin, so the old record is removed first; a null
            // loginType falls back to UN_KNOWN.
            PorteAccountManager.clearAccount(
                PorteAccountManager.getAccount(stuid)?.mid,
                loginType ?: LoginType.UN_KNOWN.type,
                clearWeb = true
            )
            LoginManager.afterSTokenLogin(
                loginType,
                accountType,
                result.data,
                callback
            )
        } else {
            if (result.isTokenInvalid()) {
                PorteAccountManager.clearAccount(
                    PorteAccountManager.getAccount(stuid)?.mid,
                    loginType ?: LoginType.UN_KNOWN.type,
                    clearWeb = true
                )
                // An invalid token falls back to -100 when the server sends no code, while other
                // failures fall back to -20010.
                callback?.onFailed(
                    result.retCode ?: -100,
                    result.message ?: "登录态失效，请重新登录"
                )
            } else {
                callback?.onFailed(
                    result.retCode ?: -20010,
                    result.message ?: "网络异常，请检查网络环境后再试"
                )
            }
        }
    }
}
