/*
 * Maps a response whose data is ignored onto a plain success or failure callback, filling a
 * missing retCode with -20010 and a missing message with the network-error text.
 */
package com.landaren.platform.account.sdk.login

import com.landaren.platform.account.sdk.callback.ICommonCallback
import com.landaren.platform.account.sdk.network.CommonResponse

internal class LoginManagerGetUserAccountInfoByCookieToken1(private val callback: ICommonCallback?) :
    Function1<CommonResponse<Any>, Unit> {

    override fun invoke(it: CommonResponse<Any>) {
        if (it.isSuccess) {
            callback?.onSuccess()
        } else {
            callback?.onFailed(
                it.retCode ?: -20010,
                it.message ?: "网络异常，请检查网络环境后再试"
            )
        }
    }
}
