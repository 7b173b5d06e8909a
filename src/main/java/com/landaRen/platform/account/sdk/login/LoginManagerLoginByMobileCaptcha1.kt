/*
 * Handles the response of an SMS captcha login for the given mobile number. Success goes to
 * LoginManager.afterLogin as SMS_LOGIN. Failure is offered to risk processing and then to
 * account-lock handling, and both of them also receive the mobile number.
 */
package com.landaren.platform.account.sdk.login

import android.app.Activity

import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.report.PorteReportUtils
import com.landaren.platform.account.sdk.risk.web.UnLockWebHelper

import retrofit2.Response

internal class LoginManagerLoginByMobileCaptcha1(
    private val activity: Activity,
    private val callback: ILoginCallback?,
    private val mobile: String
) : Function1<Response<CommonResponse<LoginEntity>>, Unit> {

    override fun invoke(it: Response<CommonResponse<LoginEntity>>) {
        if (it.body()?.isSuccess == true) {
            LoginManager.afterLogin(activity, LoginType.SMS_LOGIN, it.body()?.data, callback)
        } else {
            if (LoginManager.processRisk(activity, LoginType.SMS_LOGIN.type, mobile, it,
                    LoginManagerLoginByMobileCaptcha1Part1(activity, callback),
                    LoginManagerLoginByMobileCaptcha1Part2(callback),
                    LoginManagerLoginByMobileCaptcha1Part3(callback)
                ) || UnLockWebHelper.dealAccountLock(activity, it, mobile,
                    LoginManagerLoginByMobileCaptcha1Part4(callback, it),
                    LoginManagerLoginByMobileCaptcha1Part5(callback)
                )
            ) {
                // Either handler returning true means it has taken over the failure, so neither
                // onFailed nor the failure report is sent.
                return
            }
            // A missing body falls back to the HTTP status code and the network-error text.
            callback?.onFailed(
                it.body()?.retCode ?: it.code(),
                it.body()?.message ?: "网络异常，请检查网络环境后再试"
            )
            // The failure report runs after the callback, and only on this unhandled path.
            PorteReportUtils.reportLoginFinishFailed(LoginType.SMS_LOGIN.type)
        }
    }
}
