package com.landaren.platform.account.sdk.login.realname

import android.app.Activity
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.callback.ICheckRealNameCallback
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.login.LoginManager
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
            // the account is brought up to date from the server (as a refresh does) before the answer
            override fun onSuccess() = LoginManager.refreshAccount(object : ILoginCallback {
                override fun onSuccess(account: Account?) = callback?.onSuccess() ?: Unit

                override fun onFailed(code: Int, msg: String) = callback?.onSuccess() ?: Unit

                override fun onCancel(code: Int) = callback?.onSuccess() ?: Unit
            })

            override fun onFailed(errCode: Int, errMsg: String, flag: Boolean) {
                callback?.onFailed(errCode, errMsg)
            }
        })
    }
}
