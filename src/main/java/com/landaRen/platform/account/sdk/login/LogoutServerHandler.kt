/*
 * Turns the server's reply to a logout call into callback results, clearing the stored account
 * first when the caller asked for account deletion.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.callback.ILogoutCallback
import com.landaren.platform.account.sdk.network.CommonResponse

internal class LogoutServerHandler(
    private val deleteAccount: Boolean,
    private val mid: String,
    private val loginType: Int,
    private val callback: ILogoutCallback?,
) : (CommonResponse<Any>) -> Unit {

    override fun invoke(it: CommonResponse<Any>) {
        if (it.isSuccess) {
            if (deleteAccount) {
                // Runs before onSuccess, so the account is already cleared by the time the
                // callback is told.
                PorteAccountManager.clearAccount(mid, loginType, true)
            }
            callback?.onSuccess()
        } else if (it.isTokenInvalid) {
            // The server's retCode and message win; the fallbacks -100 here and -20010 below apply
            // only when the reply omits them.
            callback?.onFailed(
                it.retCode ?: -100,
                it.message ?: "登录态失效，请重新登录"
            )
        } else {
            callback?.onFailed(
                it.retCode ?: -20010,
                it.message ?: "网络异常，请检查网络环境后再试"
            )
        }
    }
}
