package com.landaren.platform.account.sdk.login.realname

import android.app.Activity
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.callback.ICheckRealNameCallback
import com.landaren.platform.account.sdk.ui.IPorteRealNameEventListener
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper

object RealNameManager {
    /** Set when the user chose to reset the password after a protective ban. */
    var isProtectiveEventTrue: Boolean = false

    /** Binds a real name to the current account through the host's real-name view (-20023 without one). */
    fun bindRealName(activity: Activity, callback: ICheckRealNameCallback?) {
        val handler = PorteCustomUIHelper.realNameViewHandler
        if (handler == null) {
            callback?.onFailed(-20023, "")
            return
        }
        handler(activity, null, object : IPorteRealNameEventListener {
            override fun onSuccess() {
                PorteAccountManager.getCurrentAccount()?.let { PorteAccountManager.saveAccount(it) }
                callback?.onSuccess()
            }

            override fun onFailed(errCode: Int, errMsg: String, flag: Boolean) {
                callback?.onFailed(errCode, errMsg)
            }
        })
    }
}
