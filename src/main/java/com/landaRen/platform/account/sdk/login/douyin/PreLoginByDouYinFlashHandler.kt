/*
 * Relays a pre-login response. On success the token given at construction is passed back with the
 * returned mobile number, empty if absent, followed by a success report. On failure the code
 * defaults to -20010 and the message to a network-error text, followed by a failure report.
 */
package com.landaren.platform.account.sdk.login.douyin

import com.landaren.platform.account.sdk.entity.PreLoginDouYinEntity
import com.landaren.platform.account.sdk.network.CommonResponse

internal class PreLoginByDouYinFlashHandler(
    private val callback: PorteDouYinLoginManager.PreLoginCallback,
    private val token: String?
) : (CommonResponse<PreLoginDouYinEntity>) -> Unit {

    override fun invoke(response: CommonResponse<PreLoginDouYinEntity>) {
        if (response.isSuccess()) {
            val mobile: String = response.data?.mobile ?: ""
            callback.onSuccess(token, mobile)
            DouYinLoginReport.reportGetPhoneSuccess()
        } else {
            callback.onFailed(
                response.retCode ?: -20010,
                response.message ?: "网络异常，请检查网络环境后再试"
            )
            DouYinLoginReport.reportGetPhoneFailed()
        }
    }
}
