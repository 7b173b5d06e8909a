/*
 * Handles the HTTP response of a flash login. A successful body hands the login entity to
 * LoginManager.afterLogin. A risk-control response is left to LoginManager.processRisk with its
 * retry, verify and failure actions. Anything else fails the callback and reports a failed phone
 * login.
 */
package com.landaren.platform.account.sdk.login.douyin

import android.app.Activity

import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.entity.LoginEntity
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.network.CommonResponse

import retrofit2.Response

internal class DouYinFlashLoginHandler(
    private val activity: Activity,
    private val callback: ILoginCallback?
) : (Response<CommonResponse<LoginEntity>>) -> Unit {

    override fun invoke(httpResponse: Response<CommonResponse<LoginEntity>>) {
        val response = httpResponse.body()

        // 登录成功
        if (response != null && response.isSuccess()) {
            LoginManager.afterLogin(
                activity = activity,
                loginType = LoginType.DOUYIN_LOGIN,
                entity = response.data,
                callback = callback
            )
            return
        }

        // 触发风控
        val isRisk = LoginManager.processRisk(
            activity = activity,
            loginType = LoginType.DOUYIN_LOGIN.type,
            loginName = "",
            response = httpResponse,
            passedAction = flashRiskRetry(activity, callback),
            failedAction = flashRiskVerify(callback),
            cancelAction = flashRiskFailed(callback)
        )
        if (isRisk) {
            return
        }

        // retCode falls back to the HTTP status when the body or its code is missing. The failure
        // report follows the callback and is skipped on the success and risk paths.
        callback?.onFailed(
            response?.retCode ?: httpResponse.code(),
            response?.message ?: "网络异常，请检查网络环境后再试"
        )
        DouYinLoginReport.reportPhoneLoginFailed()
    }
}
