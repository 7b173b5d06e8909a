/*
 * Maps the create-ticket reply onto IActionTicketCallback: success passes the ticket, an invalid
 * token logs the user out before failing, and any other reply fails with a network-error default.
 */
package com.landaren.platform.account.sdk.login.auth

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.callback.IActionTicketCallback
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.entity.AuthTicketEntity
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper

internal class CreateAuthTicketHandler(
    private val callback: IActionTicketCallback?
) : (CommonResponse<AuthTicketEntity>) -> Unit {

    override fun invoke(it: CommonResponse<AuthTicketEntity>) {
        if (it.isSuccess) {
            // An absent ticket still counts as success and is passed as an empty string.
            callback?.onSuccess(it.data?.ticket ?: "")
        } else if (it.isTokenInvalid) {
            // A host-supplied logoutHandler takes priority; only when none is set does
            // LoginManager.logout run with TOKEN and the current account.
            PorteCustomUIHelper.logoutHandler?.let { action ->
                action.invoke(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount())
            } ?: LoginManager.logout(LogoutType.TOKEN, PorteAccountManager.getLoggedAccount(), null)
            callback?.onFailed(it.retCode ?: -100, it.message ?: "登录态失效，请重新登录")
        } else {
            callback?.onFailed(it.retCode ?: -20010, it.message ?: "网络异常，请检查网络环境后再试")
        }
    }

}
