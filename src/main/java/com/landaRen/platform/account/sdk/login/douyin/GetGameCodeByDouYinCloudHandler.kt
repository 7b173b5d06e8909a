/*
 * Turns a game-code lookup response into callback results. On success all three IDs are passed,
 * with any missing field or missing data given as an empty string. On failure a missing code
 * becomes -20010 and a missing message becomes a default network-error text.
 */
package com.landaren.platform.account.sdk.login.douyin

import com.landaren.platform.account.sdk.entity.GetGameCodeByDouyinEntity
import com.landaren.platform.account.sdk.network.CommonResponse

internal class GetGameCodeByDouYinCloudHandler(
    private val callback: PorteDouYinLoginManager.GetGameCodeCallback
) : (CommonResponse<GetGameCodeByDouyinEntity>) -> Unit {

    override fun invoke(response: CommonResponse<GetGameCodeByDouyinEntity>) {
        if (response.isSuccess()) {
            val gameCode: String = response.data?.gameCode ?: ""
            val mihoyoOpenId: String = response.data?.gameOpenId ?: ""
            val douyinOpenId: String = response.data?.douyinOpenId ?: ""
            callback.onSuccess(gameCode, mihoyoOpenId, douyinOpenId)
        } else {
            callback.onFailed(
                response.retCode ?: -20010,
                response.message ?: "网络异常，请检查网络环境后再试"
            )
        }
    }
}
