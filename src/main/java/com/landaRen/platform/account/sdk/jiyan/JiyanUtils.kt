package com.landaren.platform.account.sdk.jiyan

import android.app.Activity

/**
 * The GeeTest check the server asks for (challenge in header x-rpc-aigis). The GeeTest SDK is not
 * part of this build, so the check always fails with [ERR_NO_CAPTCHA] and the login stops there.
 */
object JiyanUtils {
    const val ERR_NO_CAPTCHA = -20016

    interface GeeTestCallback {
        /** aigis: the value the repeated request sends in header x-rpc-aigis. */
        fun onSuccess(aigis: String)

        fun onFailed(code: Int, msg: String)
    }

    fun loginGeeTest(activity: Activity, aigis: String?, callback: GeeTestCallback) {
        callback.onFailed(ERR_NO_CAPTCHA, "captcha unavailable")
    }
}
