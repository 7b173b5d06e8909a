package com.landaren.platform.account.sdk.login.shanyan

import com.landaren.platform.account.sdk.callback.IOneKeyLoginAuthCallback
import com.landaren.platform.account.sdk.callback.IOneKeyLoginGetPhoneCallback
import com.landaren.platform.account.sdk.constant.OneKeyLoginErrCode

/**
 * One-key login through the carrier. The carrier's SDK is not part of this build, so both steps
 * answer that the carrier is unavailable and the caller falls back to another login.
 */
object ShanyanUtils {
    private const val MSG = "one-key login unavailable"

    fun init(callback: IOneKeyLoginGetPhoneCallback?, timeout: Int) {
        callback?.onFailed(OneKeyLoginErrCode.CARRIER.code, MSG)
    }

    fun loginAuth(callback: IOneKeyLoginAuthCallback) {
        callback.onFailed(OneKeyLoginErrCode.CARRIER.code, MSG)
    }
}
