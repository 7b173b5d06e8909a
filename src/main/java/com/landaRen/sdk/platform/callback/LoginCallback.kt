package com.landaRen.sdk.platform.callback

/** The end of a login: the account's data as JSON, or the code and message of the failure. */
interface LoginCallback {
    fun onSuccess(data: String)

    fun onFailure(code: Int, msg: String?)
}
