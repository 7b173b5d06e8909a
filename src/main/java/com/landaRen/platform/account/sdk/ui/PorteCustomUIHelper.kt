package com.landaren.platform.account.sdk.ui

import android.app.Activity
import android.content.Context
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.webview.IPorteWebCallback
import com.landaren.platform.account.sdk.webview.PorteWebViewHelper

enum class PorteCustomDialogType {
    PROTECT_BAN_DIALOG,
    RISK_DIALOG
}

/** A dialog's answer: [CANCEL] or [CONFIRM]. */
interface IPorteDialogEventListener {
    fun onAction(flag: Int)

    companion object {
        const val CANCEL = 1
        const val CONFIRM = 2
    }
}

interface IPorteRealNameEventListener {
    fun onSuccess()

    fun onFailed(errCode: Int, errMsg: String, flag: Boolean)
}

interface ISwitchAccountMysCallback {
    fun onSuccess()

    fun onFailed()
}

/**
 * The UI hooks the host may set. The dialogs the login flows open (confirm, reactivate) default
 * to the SDK's own plain dialogs ([PorteDialogs]); a hook left null skips its step.
 */
object PorteCustomUIHelper {
    @get:JvmName("logoutHandlerValue")
    var logoutHandler: ((LogoutType, Account?) -> Unit)? = null

    fun getLogoutHandler(): ((LogoutType, Account?) -> Unit)? = logoutHandler

    @get:JvmName("isLoginRealNameEnableValue")
    var isLoginRealNameEnable: Boolean = false

    fun isLoginRealNameEnable(): Boolean = isLoginRealNameEnable

    /** (activity, type, title, message, cancel text, confirm text, listener) */
    var confirmDialogHandler: ((Activity, PorteCustomDialogType, String, String, String, String, IPorteDialogEventListener) -> Unit)? =
        { activity, _, title, message, cancel, confirm, listener ->
            PorteDialogs.confirm(activity, title, message, cancel, confirm, listener)
        }

    /** (activity, login type, title, message, cancel text, confirm text, listener) */
    var reactivateViewHandler: ((Activity, LoginType, String, String, String, String, IPorteDialogEventListener) -> Unit)? =
        { activity, _, title, message, cancel, confirm, listener ->
            PorteDialogs.confirm(activity, title, message, cancel, confirm, listener)
        }

    var realNameViewHandler: ((Activity, LoginType?, IPorteRealNameEventListener) -> Unit)? = null

    fun registerRealNameViewHandler(handler: (Activity, LoginType?, IPorteRealNameEventListener) -> Unit) {
        realNameViewHandler = handler
    }

    private var switchAccountHandler: ((Account?, ISwitchAccountMysCallback) -> Unit)? = null

    fun getSwitchAccountHandler(): ((Account?, ISwitchAccountMysCallback) -> Unit)? = switchAccountHandler

    fun setSwitchAccountHandler(handler: ((Account?, ISwitchAccountMysCallback) -> Unit)?) {
        switchAccountHandler = handler
    }

    var toastHandler: ((Context, String) -> Unit)? = null

    /** (activity, type, title, message, first option, second option, listener: 1 first, 2 second, 0 closed) */
    var selectDialogHandler: ((Activity, PorteCustomDialogType, String, String, String, String, IPorteDialogEventListener) -> Unit)? =
        { activity, _, title, message, first, second, listener ->
            PorteDialogs.select(activity, title, message, first, second, listener)
        }

    /** Opens an account web page: (activity, url, whether the page may go back, closed-by-user callback). */
    var webHandler: ((Activity, String, Boolean, IPorteWebCallback) -> Unit)? = { activity, url, _, callback ->
        PorteWebViewHelper.openWeb(activity, url, callback)
    }

    /** Told when a risk verification's view opens or closes and how it ends. */
    var riskEventListener: IRiskEventListener? = null
}

interface IRiskEventListener {
    fun openView()

    fun closeView()

    fun onFailed()

    fun onSuccess()
}
