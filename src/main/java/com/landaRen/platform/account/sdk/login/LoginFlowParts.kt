package com.landaren.platform.account.sdk.login

import android.app.Activity
import com.landaren.platform.account.sdk.PorteAccountManager
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.bean.ReactivateBaseInfo
import com.landaren.platform.account.sdk.bean.ReactivateBizInfo
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.callback.ISendCaptchaCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.jiyan.JiyanUtils
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.ui.IPorteDialogEventListener
import retrofit2.Response

/*
 * The steps the login handlers hand on: what runs after a risk check, an account-lock page, a
 * GeeTest check, a switch-account question, a real-name step or a reactivation dialog.
 */

/** The code a login answers when the user closes one of its dialogs or pages. */
internal const val LOGIN_CANCELLED = -20013

/** A risk check passed: the login goes on with its answer. */
internal class LoginRiskPassed(
    private val activity: Activity,
    private val loginType: LoginType,
    private val callback: ILoginCallback?,
    private val loginName: String? = null
) : (LoginEntity) -> Unit {
    override fun invoke(entity: LoginEntity) {
        LoginManager.afterLogin(activity, loginType, entity, callback, loginName)
    }
}

internal class LoginByPasswordRiskPassCallback(activity: Activity, callback: ILoginCallback?, username: String) :
    (LoginEntity) -> Unit by LoginRiskPassed(activity, LoginType.PWD_LOGIN, callback, username)

internal class LoginManagerLoginByFlashPart1(activity: Activity, callback: ILoginCallback?) :
    (LoginEntity) -> Unit by LoginRiskPassed(activity, LoginType.ONEKEY_LOGIN, callback)

internal class LoginManagerLoginByMobileCaptcha1Part1(activity: Activity, callback: ILoginCallback?) :
    (LoginEntity) -> Unit by LoginRiskPassed(activity, LoginType.SMS_LOGIN, callback)

/** A step failed: the login fails with its code. */
internal class LoginStepFailed(private val callback: ILoginCallback?) : (Int, String) -> Unit {
    override fun invoke(code: Int, msg: String) {
        callback?.onFailed(code, msg)
    }
}

internal typealias LoginByPasswordRiskFailCallback = LoginStepFailed
internal typealias LoginManagerLoginByFlashPart2 = LoginStepFailed
internal typealias LoginManagerLoginByMobileCaptcha1Part2 = LoginStepFailed
internal typealias ReactivateAccountRiskFailure = LoginStepFailed
internal typealias ReactivateBizRiskFailure = LoginStepFailed

/** A step was closed by the user: the login is cancelled with its code. */
internal class LoginStepCancelled(private val callback: ILoginCallback?) : (Int) -> Unit {
    override fun invoke(code: Int) {
        callback?.onCancel(code)
    }
}

internal typealias LoginByPasswordRiskCancelCallback = LoginStepCancelled
internal typealias LoginManagerLoginByFlashPart3 = LoginStepCancelled
internal typealias LoginManagerLoginByMobileCaptcha1Part3 = LoginStepCancelled
internal typealias ReactivateAccountRiskClose = LoginStepCancelled
internal typealias ReactivateBizRiskClose = LoginStepCancelled

/** The locked account was unlocked: the user logs in again, so this attempt ends with the server's answer. */
internal class AccountUnlocked(
    private val callback: ILoginCallback?,
    private val response: Response<out CommonResponse<*>>
) : () -> Unit {
    override fun invoke() {
        callback?.onFailed(
            response.body()?.retCode ?: response.code(),
            response.body()?.message ?: LoginConstant.NETWORK_INTERNAL_ERROR_MESSAGE
        )
    }
}

internal typealias LoginByPasswordAccountLockCallback = AccountUnlocked
internal typealias LoginManagerLoginByFlashPart4 = AccountUnlocked
internal typealias LoginManagerLoginByMobileCaptcha1Part4 = AccountUnlocked

/** The account-lock page was closed. */
internal class AccountLockClosed(private val callback: ILoginCallback?) : () -> Unit {
    override fun invoke() {
        callback?.onCancel(LOGIN_CANCELLED)
    }
}

internal typealias LoginByPasswordAccountLockCancelCallback = AccountLockClosed
internal typealias LoginManagerLoginByFlashPart5 = AccountLockClosed
internal typealias LoginManagerLoginByMobileCaptcha1Part5 = AccountLockClosed

/** The GeeTest check of a password login passed: the login is sent again with its result. */
internal class LoginByPasswordGeeVerifyCallback(
    private val activity: Activity,
    private val username: String,
    private val password: String,
    private val callback: ILoginCallback?
) : JiyanUtils.GeeTestCallback {
    override fun onSuccess(aigis: String) {
        LoginManager.loginByPassword(activity, aigis, username, password, callback)
    }

    override fun onFailed(code: Int, msg: String) {
        callback?.onFailed(code, msg)
    }
}

/** The GeeTest check of an SMS code request passed: the code is requested again with its result. */
internal class SendLoginCaptchaGeeVerifyCallback(
    private val activity: Activity,
    private val areaCode: String,
    private val mobile: String,
    private val callback: ISendCaptchaCallback?
) : JiyanUtils.GeeTestCallback {
    override fun onSuccess(aigis: String) {
        LoginManager.sendLoginCaptcha(activity, aigis, areaCode, mobile, callback)
    }

    override fun onFailed(code: Int, msg: String) {
        callback?.onFailed(code, msg)
    }
}

/** The switch-account question was accepted: the account is stored and logged in. */
internal class AccountAccepted(private val account: Account?, private val callback: ILoginCallback?) : () -> Unit {
    override fun invoke() {
        PorteAccountManager.saveAccount(account)
        callback?.onSuccess(account)
    }
}

internal typealias LoginSwitchMysSuccessCallback = AccountAccepted
internal typealias LoginSwitchAccountCallback = AccountAccepted
internal typealias AfterReactivateSwitchSuccess = AccountAccepted
internal typealias AfterReactivateAndRiskSwitchSuccess = AccountAccepted

/** The switch-account question was refused. */
internal class AccountRefused(private val callback: ILoginCallback?) : () -> Unit {
    override fun invoke() {
        callback?.onFailed(-20017, "")
    }
}

internal typealias LoginSwitchMysFailCallback = AccountRefused
internal typealias LoginSwitchAccountFailCallback = AccountRefused
internal typealias AfterReactivateSwitchFailure = AccountRefused
internal typealias AfterReactivateAndRiskSwitchFailure = AccountRefused

/** The real-name step passed: the current account is stored and logged in. */
internal class RealNamePassed(private val callback: ILoginCallback?) : () -> Unit {
    override fun invoke() {
        PorteAccountManager.saveAccount(PorteAccountManager.getCurrentAccount())
        callback?.onSuccess(PorteAccountManager.getLoggedAccount())
    }
}

internal typealias LoginSwitchRealNameCallback = RealNamePassed
internal typealias LoginVerifyRealNameCallback = RealNamePassed
internal typealias AfterReactivateRealNameCallback = RealNamePassed
internal typealias AfterReactivateAndRiskRealNameCallback = RealNamePassed

/** A risk check of a reactivation passed: the reactivated account logs in. */
internal class ReactivateRiskPassed(
    private val activity: Activity,
    private val info: ReactivateBaseInfo,
    private val callback: ILoginCallback?
) : (LoginEntity) -> Unit {
    override fun invoke(entity: LoginEntity) {
        ReactivateManager.afterReactivateAndRisk(activity, info.loginType, info.accountType, info.nickName, entity, callback)
    }
}

internal typealias ReactivateAccountRiskSuccess = ReactivateRiskPassed
internal typealias ReactivateBizRiskSuccess = ReactivateRiskPassed

/** The answer to "reactivate the account being deleted?". */
internal class ReactivateDialogListener(
    private val reactivateInfo: ReactivateBaseInfo,
    private val callback: ILoginCallback?,
    private val activity: Activity,
    private val loginType: LoginType,
    private val loginEntity: LoginEntity?
) : IPorteDialogEventListener {
    override fun onAction(flag: Int) {
        if (flag == IPorteDialogEventListener.CONFIRM) {
            ReactivateManager.reportReactivateConfirm(reactivateInfo.loginType)
            ReactivateManager.reactivateAccount(activity, loginType, reactivateInfo, loginEntity, callback)
        } else {
            ReactivateManager.reportReactivateCancel(reactivateInfo.loginType)
            callback?.onCancel(LOGIN_CANCELLED)
        }
    }
}

/** The answer to "reactivate the game account being deleted?". */
internal class ReactivateBizDialogListener(
    private val reactivateInfo: ReactivateBaseInfo,
    private val callback: ILoginCallback?,
    private val activity: Activity,
    private val bizInfo: ReactivateBizInfo,
    private val loginEntity: LoginEntity?
) : IPorteDialogEventListener {
    override fun onAction(flag: Int) {
        if (flag == IPorteDialogEventListener.CONFIRM) {
            ReactivateManager.reportReactivateBizConfirm(reactivateInfo.loginType)
            ReactivateManager.reactivateBizAccount(activity, reactivateInfo, bizInfo, loginEntity, callback)
        } else {
            ReactivateManager.reportReactivateBizCancel(reactivateInfo.loginType)
            callback?.onCancel(LOGIN_CANCELLED)
        }
    }
}
