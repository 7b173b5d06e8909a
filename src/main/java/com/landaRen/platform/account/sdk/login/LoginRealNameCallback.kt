/*
 * Adapts the result of a real-name step to a login callback: success runs the given action, code
 * -20041 becomes a cancel with -20039, and any other failure passes through unchanged.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.callback.ICommonCallback
import com.landaren.platform.account.sdk.callback.ILoginCallback

class LoginRealNameCallback(
    private val successAction: () -> Unit,
    private val loginCallback: ILoginCallback?
) : ICommonCallback {

    override fun onSuccess() {
        successAction()
    }

    override fun onFailed(code: Int, msg: String) {
        if (code == -20041) {
            loginCallback?.onCancel(-20039)
        } else {
            loginCallback?.onFailed(code, msg)
        }
    }
}
