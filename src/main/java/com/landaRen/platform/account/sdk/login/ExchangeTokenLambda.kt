/*
 * Adapts a token exchange response to an optional IExchangeTokenCallback. Success passes data
 * converted with toAccount(), or null if data is missing. Failure passes the code and message,
 * defaulting to -20010 and a network-error text. With a null callback the response is dropped.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.callback.IExchangeTokenCallback
import com.landaren.platform.account.sdk.entity.TokenExchangeEntity
import com.landaren.platform.account.sdk.network.CommonResponse

internal class ExchangeTokenLambda(
    private val callback: IExchangeTokenCallback?
) : Function1<CommonResponse<TokenExchangeEntity>, Unit> {
    override operator fun invoke(it: CommonResponse<TokenExchangeEntity>) {
        if (it.isSuccess) {
            callback?.onSuccess(it.data?.toAccount())
        } else {
            callback?.onFailed(
                it.retCode ?: -20010,
                it.message ?: "网络异常，请检查网络环境后再试"
            )
        }
    }

}
