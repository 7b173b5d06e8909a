package com.landaren.sdk.payplatform.network

import com.google.gson.annotations.SerializedName

/**
 * The cashier server's answer: {"retcode": 0, "message": "OK", "data": ...}; retcode 0 is success.
 */
class RemoteResponse<T>(
    @SerializedName("retcode") val retCode: Int = -1,
    @SerializedName("message") val message: String? = null,
    @SerializedName("data") val data: T? = null
) {
    val isSuccess: Boolean get() = retCode == 0

    override fun toString() = "RemoteResponse(retCode=$retCode, message=$message, data=$data)"
}
