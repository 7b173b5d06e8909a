/*
 * Handles the verify reply when switching to a saved account. A reply without user info, or with
 * user info but no required real-name step, ends in checkSwitchAccountMys, each case with its own
 * success and failure callbacks. A required real-name step either opens the real-name flow or
 * fails with a code taken from the action type. Token-type failures clear web tokens and delete
 * the stored account before reporting -100.
 */
package com.landaren.platform.account.sdk.login

import android.app.Activity
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.PorteTokenManager
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.db.AccountDao
import com.landaren.platform.account.sdk.entity.LoginVerifyEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.utils.PorteH5logUtils

class LoginSwitchCallback(
    private val account: Account,
    private val activity: Activity,
    private val callback: ILoginCallback?
) : Function1<CommonResponse<LoginVerifyEntity>, Unit> {

    override fun invoke(result: CommonResponse<LoginVerifyEntity>) {
        if (result.isSuccess()) {
            val loginVerifyData = result.data
            // Without user info the account is not updated, and it goes straight to the check with
            // the Mys callbacks.
            if (loginVerifyData?.userInfoEntity == null) {
                LoginManager.checkSwitchAccountMys(
                    account,
                    LoginSwitchMysSuccessCallback(account, callback),
                    LoginSwitchMysFailCallback(callback)
                )
                return
            }
            // The update comes before the real-name branch, so the account made current below
            // already carries the new user info and token.
            account.update(
                loginVerifyData.needRealPerson,
                userInfoEntity = loginVerifyData.userInfoEntity,
                tokenEntity = loginVerifyData.newToken
            )
            val realNameInfo = loginVerifyData.realNameInfoEntity
            if (realNameInfo != null && realNameInfo.required) {
                // The account becomes current even though the switch is not finished; the report
                // below is sent whichever real-name path was taken.
                PorteAccountManager.setCurrentAccount(account, false)
                if (PorteCustomUIHelper.isLoginRealNameEnable()) {
                    LoginManager.loginRealName(
                        activity,
                        null,
                        realNameInfo.actionType,
                        realNameInfo.actionTicket,
                        callback,
                        LoginSwitchRealNameCallback(callback)
                    )
                } else {
                    // For example, "update_realname" gives -20024 and "add_realname" gives -20023;
                    // the action ticket is sent as the message.
                    val retCode = when (realNameInfo.actionType) {
                        "add_realname" -> -20023
                        "update_realname" -> -20024
                        else -> -20000
                    }
                    callback?.onFailed(retCode, realNameInfo.actionTicket ?: "")
                }
                PorteH5logUtils.report(
                    "login",
                    "mys_account_list_verify",
                    hashMapOf(
                        "msg" to "need realname",
                        "action_type" to realNameInfo.actionType
                    )
                )
                return
            }
            LoginManager.checkSwitchAccountMys(
                account,
                LoginSwitchAccountCallback(account, callback),
                LoginSwitchAccountFailCallback(callback)
            )
        } else {
            // Codes -3001 and -3283 get the same cleanup as an invalid token.
            if (result.isTokenInvalid() || result.retCode == -3001
                || result.retCode == -3283
            ) {
                PorteTokenManager.clearWebTokens(account.mid ?: "")
                // Deletion is skipped when mid is null or empty, but web tokens are cleared in
                // every case.
                if (!account.mid.isNullOrEmpty() && account.mid != null) {
                    AccountDao.delete(account.mid ?: "", account.loginType)
                }
                // Only a -3283 reply whose token is still valid keeps the server's message; an
                // invalid token always gets the fixed message, even when the code is -3283.
                if (!result.isTokenInvalid() && result.retCode == -3283) {
                    callback?.onFailed(
                        -100,
                        result.message ?: "登录态失效，请重新登录"
                    )
                    return
                }
                callback?.onFailed(
                    -100,
                    "登录态失效，请重新登录"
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
