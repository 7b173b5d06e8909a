/*
 * Handles the outcome of one config request from NetworkService.loadConfig, retrying through that
 * same call with retryCnt lowered by one until retries run out. Transport errors and bad responses
 * retry while retryCnt is above zero, but HTTP 403 and 429 replies never retry. A final result
 * goes to h5LogReporter when it is set, then to the optional callback.
 */
package com.landaren.aerial.core.network

import com.landaren.aerial.core.SDKParam
import com.landaren.aerial.core.utils.LogUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class LoadConfigCallback(private val retryCnt: Int,
                                  private val callback: NetworkService.ILoadConfigCallback?,
                                  private val param: SDKParam
) : Callback<BaseResponse<UploadConfig>> {
    override fun onFailure(call: Call<BaseResponse<UploadConfig>>, t: Throwable) {
        // A transport failure retries on any Throwable while retryCnt is positive.
        if (retryCnt > 0) {
            LogUtil.e("loadConfig failed, retryCnt=$retryCnt")
            NetworkService.loadConfig(retryCnt - 1, param, callback)
        } else {
            // retry_count is 2 minus retryCnt, so a final failure at retryCnt 0 reports "2" and
            // one at retryCnt 1 reports "1".
            NetworkService.h5LogReporter?.invoke(
                hashMapOf(
                    "module" to "attribution",
                    "msg" to "FETCH_CONFIG",
                    "result" to "failure",
                    "retry_count" to (2 - retryCnt).toString(),
                    "error" to "an unexpected exception occurred: ${t.message}"
                )
            )
            callback?.onFailure("request failed: ${t.message}")
        }
    }

    override fun onResponse(
        call: Call<BaseResponse<UploadConfig>>,
        response: Response<BaseResponse<UploadConfig>>
    ) {
        val uploadConfig = response.body()
        // A 200 reply whose body code is nonzero also fails here, and because its HTTP code is 200
        // it is retried.
        if (!response.isSuccessful || uploadConfig == null || !uploadConfig.isValid() || uploadConfig.code != 0) {
            if (response.code() != 403 && response.code() != 429 && retryCnt > 0) {
                LogUtil.e("loadConfig failed, code=${response.code()} retryCnt=$retryCnt")
                NetworkService.loadConfig(retryCnt - 1, param, callback)
            } else {
                // With a null body, ret_code and uploadConfig hold the text "null" through
                // Kotlin's nullable toString.
                NetworkService.h5LogReporter?.invoke(
                    hashMapOf(
                        "module" to "attribution",
                        "msg" to "FETCH_CONFIG",
                        "result" to "failure",
                        "retry_count" to (2 - retryCnt).toString(),
                        "http_error_code" to response.code().toString(),
                        "ret_code" to uploadConfig?.code.toString(),
                        "error" to "http request error: ${response.message()}",
                        "uploadConfig" to uploadConfig?.data.toString())
                )

                // The extra map carries only the HTTP status code, under "error".
                callback?.onFailure(
                    "request error. code: ${response.code()}, message: ${response.message()}",
                    mutableMapOf("error" to response.code().toString())
                )
            }
        } else {
            NetworkService.h5LogReporter?.invoke(
                hashMapOf(
                    "module" to "attribution",
                    "msg" to "FETCH_CONFIG",
                    "result" to "success",
                    "retry_count" to (2 - retryCnt).toString()
                )
            )
            // uploadConfig is smart-cast to non-null by the check above, and retry holds the same
            // 2 minus retryCnt count, e.g. retryCnt 1 gives "1".
            callback?.onSuccess(uploadConfig, hashMapOf("retry" to (2 - retryCnt).toString()))
        }
    }
}
