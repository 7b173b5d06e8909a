/*
 * Handles the response of a login with a game token for a given account id. On success it passes
 * the returned data and the stored login details to LoginManager.afterGameTokenLogin. A
 * token-invalid response clears that account before the callback is failed.
 */
package com.landaren.platform.account.sdk.login

import android.app.Activity

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.GetTokenByOldTokenEntity
import com.landaren.platform.account.sdk.network.CommonResponse

internal class LoginManagerLoginByGameToken1(
    private val activity: Activity?,
    private val accountId: Int,
    private val loginType: Int?,
    private val accountType: Int?,
    private val nickName: String?,
    private val callback: ILoginCallback?
) : Function1<CommonResponse<GetTokenByOldTokenEntity>, Unit> {

    override fun invoke(it: CommonResponse<GetTokenByOldTokenEntity>) {
        if (it.isSuccess) {
            LoginManager.afterGameTokenLogin(
                activity, accountId.toString(),
                loginType, accountType, nickName, it.data, callback
            )
        } else {
            // 登录态失效时清除该帐号
            if (it.isTokenInvalid) {
                // The account is looked up by its id string to find its mid, and null is passed if
                // it is not found; a null loginType falls back to UN_KNOWN.
                PorteAccountManager.clearAccount(
                    PorteAccountManager.getAccount(accountId.toString())?.mid,
                    loginType ?: LoginType.UN_KNOWN.type,
                    true
                )
                callback?.onFailed(
                    it.retCode ?: -100,
                    it.message ?: "登录态失效，请重新登录"
                )
            } else {
                // Other failures keep the account and fall back to -20010 and the network-error
                // text.
                callback?.onFailed(
                    it.retCode ?: -20010,
                    it.message ?: "网络异常，请检查网络环境后再试"
                )
            }
        }
    }
}
