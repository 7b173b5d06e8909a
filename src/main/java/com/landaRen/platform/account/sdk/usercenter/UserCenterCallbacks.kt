/*
 * Defines how the user centre reports back, with one callback that opens it once a token refresh
 * succeeds and one that reports when its page is closed.
 */
package com.landaren.platform.account.sdk.usercenter

import android.app.Activity
import com.landaren.platform.account.sdk.callback.IRefreshTokenCallback
import com.landaren.platform.account.sdk.webview.IPorteWebCallback

enum class UserCenterCallbackType {
    ACCOUNT_INVALID,
    SWITCH_ACCOUNT,
    UNREGISTER,
    CHANGE_PWD,
    FAILED
}

interface IUserCenterCallback {
    fun onResult(type: UserCenterCallbackType, code: Int?, msg: String)
}

/** The cookie token came (and is stored): the user centre opens with it. */
internal class OpenWebRefreshCallback(
    private val activity: Activity,
    private val callback: IUserCenterCallback?,
    private val comboAppId: String?,
    private val isHideAddress: Boolean,
    private val useGameTheme: Boolean
) : IRefreshTokenCallback {
    override fun onSuccess(token: String) {
        UserCenterWebHelper.openUserCenter(activity, callback, comboAppId, isHideAddress, useGameTheme)
    }

    override fun onFailed(errCode: Int, errMsg: String) {
        // A refresh failure ends the flow with FAILED and the refresh's own code and message, and
        // the user centre is not opened.
        callback?.onResult(UserCenterCallbackType.FAILED, errCode, errMsg)
    }
}

/** The user closed the user centre without a result. */
internal class OpenUserCenterCallback(private val callback: IUserCenterCallback?) : IPorteWebCallback {
    override fun onClose() {
        // A manual close is reported as FAILED with -20013, the same value as RISK_CANCELLED.
        callback?.onResult(UserCenterCallbackType.FAILED, -20013, "closed")
    }
}
