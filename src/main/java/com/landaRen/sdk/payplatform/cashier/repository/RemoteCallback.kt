package com.landaren.sdk.payplatform.cashier.repository

interface RemoteCallback<T> {
    fun onSuccess(data: T?)
    fun onFailed(code: Int, msg: String?)
}

/** The answer of a pay app's SDK; type names the SDK that failed. */
interface IThirdPayCallBack {
    fun onSuccess(msg: String?, data: String?)
    fun onFailed(type: String, code: String?, msg: String?, data: String?)
    fun onCancel(msg: String?, data: String?)
}
