/*
 * Adapts a cross-login token response to ICrossLoginCallback. Success hands over data?.url, so the
 * callback may get null when there is no data. Failure hands over the code and message, or -20010
 * and a network-error text when absent.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.callback.ICrossLoginCallback
import com.landaren.platform.account.sdk.entity.CrossLoginTokenEntity
import com.landaren.platform.account.sdk.network.CommonResponse

internal class CreateCrossTokenLambda(
    private val callback: ICrossLoginCallback
) : Function1<CommonResponse<CrossLoginTokenEntity>, Unit> {

    override operator fun invoke(response: CommonResponse<CrossLoginTokenEntity>) {
        if (response.isSuccess) {
            callback.onSuccess(response.data?.url)
        } else {
            callback.onFailed(
                response.retCode ?: -20010,
                response.message ?: "网络异常，请检查网络环境后再试"
            )
        }
    }
}
