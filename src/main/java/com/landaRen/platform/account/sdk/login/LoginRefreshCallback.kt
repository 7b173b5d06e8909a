/*
 * Handles a refresh of the logged-in account's user info. The reply is applied only when its mid
 * matches the mid of the account now logged in; that account is then updated, saved and returned
 * to the caller.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.entity.VerifyUserInfoEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.utils.PorteH5logUtils

class LoginRefreshCallback(
    private val callback: ILoginCallback?
) : Function1<CommonResponse<VerifyUserInfoEntity>, Unit> {

    override fun invoke(result: CommonResponse<VerifyUserInfoEntity>) {
        if (result.isSuccess()) {
            val mid = result.data?.userInfoEntity?.mid
            val account = PorteAccountManager.getLoggedAccount()
            val accMid = account?.mid

            // An empty mid on either side, or a mismatch, is logged as an alarm and reported as
            // -20003 with an empty message, and the stored account is left untouched.
            if (mid.isNullOrEmpty() || accMid.isNullOrEmpty() || mid != accMid) {
                PorteH5logUtils.alarm(
                    "porte",
                    "login_refresh",
                    -1,
                    "internal error, mid[$mid]-[$accMid]"
                )
                callback?.onFailed(-20003, "")
                return
            }

            // The !! cannot fail here, because the check above returns when accMid is null or
            // empty, and that includes a null account.
            account!!.update(
                result.data?.needRealPerson,
                userInfoEntity = result.data?.userInfoEntity
            )
            PorteAccountManager.saveAccount(account)
            callback?.onSuccess(account)
        } else {
            callback?.onFailed(
                result.retCode ?: -20010,
                result.message ?: "网络异常，请检查网络环境后再试"
            )
        }
    }
}
