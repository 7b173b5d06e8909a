/*
 * Builds the failure and risk-check handlers for the auth-ticket login. Two classes implement the
 * function type (RequestException) -> Unit, so they can be passed where a request's error lambda
 * is expected. Four factory functions return lambdas that capture the caller's callback. Each
 * login-failure lambda first reports result 2 through PorteReportUtils.reportAuthLoginResult and
 * then answers the callback; the config and action-ticket handlers report nothing.
 */
package com.landaren.platform.account.sdk.login.auth

import android.app.Activity
import com.landaren.platform.account.sdk.callback.IActionTicketCallback
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.network.RequestException
import com.landaren.platform.account.sdk.report.PorteReportUtils

/**
 * Turns a failed config request into resultAction with code -1 and the exception's message. It
 * leaves appId, display name and icon null and drops the HTTP status in e.code.
 */
internal class GetAuthLoginConfigFailureHandler(
    private val resultAction: (code: Int?, msg: String?, appId: String?, appDisplayName: String?, appIcon: String?) -> Unit
) : (RequestException) -> Unit {
    override fun invoke(e: RequestException) {
        resultAction(-1, e.message, null, null, null)
    }
}

internal class CreateAuthTicketFailureHandler(private val callback: IActionTicketCallback?) : (RequestException) -> Unit {
    override fun invoke(e: RequestException) {
        // A missing status falls back to -20010 and a missing message to an empty string, so
        // onFailed always gets a non-null code and text.
        callback?.onFailed(e.code ?: -20010, e.message ?: "")
    }
}

/** The auth login passed its risk check: it goes on as a community-app login. */
internal fun riskRetry(activity: Activity, callback: ILoginCallback?, nickName: String?): (LoginEntity) -> Unit = {
    LoginManager.afterLogin(activity, LoginType.MYS_AUTH, it, callback, nickName = nickName)
}

/**
 * A risk verification that ended in an error is counted as a failed auth login (2) and passed to
 * onFailed unchanged.
 */
internal fun riskVerify(callback: ILoginCallback?): (Int, String) -> Unit = { code, msg ->
    PorteReportUtils.reportAuthLoginResult(2)
    callback?.onFailed(code, msg)
}

/**
 * Leaving the risk check is also reported as 2, but it reaches the caller through onCancel rather
 * than onFailed.
 */
internal fun riskFailed(callback: ILoginCallback?): (Int) -> Unit = { code ->
    PorteReportUtils.reportAuthLoginResult(2)
    callback?.onCancel(code)
}

/**
 * A transport failure of the ticket login with no status becomes -20000, not the -20010 that
 * CreateAuthTicketFailureHandler uses.
 */
internal fun loginByAuthTicketFailure(callback: ILoginCallback?): (RequestException) -> Unit = { e ->
    PorteReportUtils.reportAuthLoginResult(2)
    callback?.onFailed(e.code ?: -20000, e.message ?: "")
}
