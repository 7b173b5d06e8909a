package com.landaren.combo.common

/**
 * The answer to a ComboNetClient request: the data of a successful BaseResponse, or the code
 * (retcode, HTTP status or -1 when no answer came) and the error.
 */
abstract class ComboResponseCallback<T> {
    abstract fun onSuccess(result: T?)

    abstract fun onFailure(errCode: Int, t: Throwable)
}
