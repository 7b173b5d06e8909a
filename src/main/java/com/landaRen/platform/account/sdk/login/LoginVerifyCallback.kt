/*
 * Handles the verify reply for a stored account. Success without user info saves the account
 * unchanged. With user info, the account is updated and then either saved and returned, or, when
 * real-name is required, sent into the real-name flow or failed with a code from the action type.
 * An invalid token or -3001 logs the account out with DELETE and reports -100.
 */
package com.landaren.platform.account.sdk.login

import android.app.Activity
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.entity.LoginVerifyEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteH5logUtils

class LoginVerifyCallback(
    private val account: Account,
    private val callback: ILoginCallback?,
    private val activity: Activity?
) : Function1<CommonResponse<LoginVerifyEntity>, Unit> {

    override fun invoke(result: CommonResponse<LoginVerifyEntity>) {
        if (result.isSuccess()) {
            val loginVerifyData = result.data
            // Unlike the switch flow, a reply without user info still counts as success and
            // returns the account as it was.
            if (loginVerifyData?.userInfoEntity == null) {
                PorteAccountManager.saveAccount(account)
                callback?.onSuccess(account)
            } else {
                account.update(
                    loginVerifyData.needRealPerson,
                    userInfoEntity = loginVerifyData.userInfoEntity,
                    tokenEntity = loginVerifyData.newToken
                )
                val realNameInfo = loginVerifyData.realNameInfoEntity
                if (realNameInfo != null && realNameInfo.required) {
                    // 待实名实人状态，先将account设置为当前账号
                    PorteAccountManager.setCurrentAccount(account, false)
                    if (PorteCustomUIHelper.isLoginRealNameEnable()) {
                        LoginManager.loginRealName(
                            activity,
                            null,
                            realNameInfo.actionType,
                            realNameInfo.actionTicket,
                            callback,
                            LoginVerifyRealNameCallback(callback)
                        )
                    } else {
                        // For example, "add_realname" gives -20023; any action type not listed
                        // gives -20000, and the ticket is sent as the message.
                        val retCode = when (realNameInfo.actionType) {
                            "add_realname" -> -20023
                            "update_realname" -> -20024
                            else -> -20000
                        }
                        callback?.onFailed(retCode, realNameInfo.actionTicket ?: "")
                    }
                    // The report is sent after either real-name path; in this branch the account
                    // is made current but not saved.
                    PorteH5logUtils.report(
                        "login",
                        "verify",
                        hashMapOf(
                            "msg" to "need realname",
                            "action_type" to realNameInfo.actionType
                        )
                    )
                } else {
                    PorteAccountManager.saveAccount(account)
                    callback?.onSuccess(account)
                }
            }
        } else {
            // Other failures leave the account untouched and pass on the server code, or -20010
            // when there is none.
            if (!result.isTokenInvalid() && result.retCode != -3001) {
                callback?.onFailed(
                    result.retCode ?: -20010,
                    result.message ?: "网络异常，请检查网络环境后再试"
                )
            } else {
                // A custom logout handler, when one is set, takes the place of the built-in logout
                // entirely; the failure callback follows in both cases.
                if (PorteCustomUIHelper.getLogoutHandler() != null) {
                    PorteCustomUIHelper.getLogoutHandler()?.invoke(LogoutType.DELETE, account)
                } else {
                    LoginManager.logout(LogoutType.DELETE, account, null)
                }
                callback?.onFailed(-100, "登录态失效，请重新登录")
            }
        }
    }
}
