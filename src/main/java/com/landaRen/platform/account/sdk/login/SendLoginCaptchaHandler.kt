/*
 * Handles the reply to a send-login-captcha request in one of three ways. When the body sets
 * isNeedAigis, it starts a GeeTest challenge whose callback carries the area code, phone number
 * and caller callback onward. On success, it records the returned action type for the phone number
 * and reports success. Otherwise, it reports a failure.
 */
package com.landaren.platform.account.sdk.login

import android.app.Activity
import com.landaren.platform.account.sdk.callback.ISendCaptchaCallback
import com.landaren.platform.account.sdk.entity.SendCaptchaEntity
import com.landaren.platform.account.sdk.jiyan.JiyanUtils
import com.landaren.platform.account.sdk.network.CommonResponse
import retrofit2.Response

internal class SendLoginCaptchaHandler(
    private val activity: Activity,
    private val mobile: String,
    private val callback: ISendCaptchaCallback?,
    private val areaCode: String,
) : (Response<CommonResponse<SendCaptchaEntity>>) -> Unit {

    override fun invoke(response: Response<CommonResponse<SendCaptchaEntity>>) {
        // isNeedAigis is checked before isSuccess, so a challenge reply never reaches the success
        // or failure branches; the x-rpc-aigis header value, possibly null, goes to the challenge.
        if (response.body()?.isNeedAigis == true) {
            JiyanUtils.loginGeeTest(
                activity,
                response.headers()["x-rpc-aigis"],
                SendLoginCaptchaGeeVerifyCallback(
                    activity,
                    areaCode,
                    mobile,
                    callback
                )
            )
        } else if (response.body()?.isSuccess == true) {
            val data = response.body()?.data
            // Overwrites any earlier entry for the same number; null is stored when data or
            // actionType is absent.
            LoginManager.phoneActionTypeMap[mobile] = data?.actionType
            // With no data, the defaults are isNew true and a count of 60.
            callback?.onSuccess(data?.isNew ?: true, data?.count ?: 60)
        } else {
            // The body's retCode is preferred; with no body, for example on an HTTP 500, the
            // status code 500 is used.
            callback?.onFailed(
                response.body()?.retCode ?: response.code(),
                response.body()?.message ?: "网络异常，请检查网络环境后再试"
            )
        }
    }
}
