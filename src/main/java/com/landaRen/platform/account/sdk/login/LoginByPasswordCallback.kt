/*
 * Handles the server reply to a password login and picks the next step in a fixed order: a captcha
 * challenge first, then risk handling or account-lock handling, and only after those a success or
 * failure result. Each branch hands control to its own callback object, which carries the same
 * activity, username and login callback, so the login flow continues there instead of returning a
 * value.
 */
package com.landaren.platform.account.sdk.login

import android.app.Activity
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.jiyan.JiyanUtils
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.report.PorteReportUtils
import com.landaren.platform.account.sdk.risk.web.UnLockWebHelper
import retrofit2.Response

class LoginByPasswordCallback(
    private val activity: Activity,
    private val username: String,
    private val callback: ILoginCallback?,
    private val password: String
) : Function1<Response<CommonResponse<LoginEntity>>, Unit> {

    override fun invoke(result: Response<CommonResponse<LoginEntity>>) {
        // When the body asks for the challenge, the header value is passed on and nothing else in
        // the reply is inspected; the password goes to the follow-up callback, which is why this
        // class keeps it.
        if (result.body()?.isNeedAigis() == true) {
            val aigis = result.headers()["x-rpc-aigis"]
            JiyanUtils.loginGeeTest(
                activity,
                aigis,
                LoginByPasswordGeeVerifyCallback(activity, username, password, callback)
            )
            return
        }

        // Because of the short-circuit ||, the lock check runs only when risk processing returns
        // false; a true from either one means it has taken over the flow.
        if (LoginManager.processRisk(
                activity,
                LoginType.PWD_LOGIN.type,
                username,
                result,
                LoginByPasswordRiskPassCallback(activity, callback, username),
                LoginByPasswordRiskFailCallback(callback),
                LoginByPasswordRiskCancelCallback(callback)
            ) || UnLockWebHelper.dealAccountLock(
                activity,
                result,
                username,
                LoginByPasswordAccountLockCallback(callback, result),
                LoginByPasswordAccountLockCancelCallback(callback)
            )
        ) {
            return
        }

        if (result.body()?.isSuccess() == true) {
            LoginManager.afterLogin(
                activity,
                LoginType.PWD_LOGIN,
                result.body()?.data,
                callback,
                username
            )
        } else {
            // With no body, the HTTP status code and a generic network message are used; the
            // failure is reported only after the caller has been notified.
            callback?.onFailed(
                result.body()?.retCode ?: result.code(),
                result.body()?.message ?: "网络异常，请检查网络环境后再试"
            )
            PorteReportUtils.reportLoginFinishFailed(LoginType.PWD_LOGIN.type)
        }
    }
}
