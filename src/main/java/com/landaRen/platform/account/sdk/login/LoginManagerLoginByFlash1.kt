/*
 * Handles the response of a one-key login. It first signals that the network request has stopped,
 * then finishes the login through LoginManager.afterLogin on success. On failure it offers the
 * response to risk processing and then to account-lock handling, each with its own callback
 * objects. Only if neither handler takes the response does it fail the callback and report a
 * one-key login error.
 */
package com.landaren.platform.account.sdk.login

import android.app.Activity

import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.constant.OneKeyLoginErrCode
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.network.NetworkProgress
import com.landaren.platform.account.sdk.report.PorteReportUtils
import com.landaren.platform.account.sdk.risk.web.UnLockWebHelper

import retrofit2.Response

internal class LoginManagerLoginByFlash1(
    private val activity: Activity,
    private val callback: ILoginCallback?
) : Function1<Response<CommonResponse<LoginEntity>>, Unit> {

    override fun invoke(it: Response<CommonResponse<LoginEntity>>) {
        NetworkProgress.listener?.onNetworkStop()
        if (it.body()?.isSuccess == true) {
            LoginManager.afterLogin(activity, LoginType.ONEKEY_LOGIN, it.body()?.data, callback)
        } else {
            // The "or" short-circuits: dealAccountLock runs only when processRisk returns false,
            // and a true from either ends handling here without onFailed or the error report.
            if (LoginManager.processRisk(activity, LoginType.ONEKEY_LOGIN.type, "", it,
                    LoginManagerLoginByFlashPart1(activity, callback),
                    LoginManagerLoginByFlashPart2(callback),
                    LoginManagerLoginByFlashPart3(callback)
                ) || UnLockWebHelper.dealAccountLock(activity, it, "",
                    LoginManagerLoginByFlashPart4(callback, it),
                    LoginManagerLoginByFlashPart5(callback)
                )
            ) {
                return
            }
            callback?.onFailed(
                it.body()?.retCode ?: it.code(),
                it.body()?.message ?: "网络异常，请检查网络环境后再试"
            )
            // The report text joins retCode and message as they are, so a missing body yields
            // "null null".
            PorteReportUtils.reportOneKeyLoginError(
                OneKeyLoginErrCode.PASSPORT.code,
                "${it.body()?.retCode} ${it.body()?.message}"
            )
        }
    }
}
