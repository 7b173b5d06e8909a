package com.landaren.platform.account.sdk.callback

import com.landaren.platform.account.sdk.bean.Account

interface ILoginCallback {
    fun onSuccess(account: Account?)

    fun onFailed(code: Int, msg: String)

    fun onCancel(code: Int)
}

interface ICommonCallback {
    fun onSuccess()

    fun onFailed(errCode: Int, errMsg: String)
}

interface ILogoutCallback {
    fun onSuccess()

    fun onFailed(errCode: Int, errMsg: String)
}

interface ICheckRealNameCallback {
    fun onSuccess()

    fun onFailed(errCode: Int, errMsg: String)
}

interface ICrossLoginCallback {
    fun onSuccess(url: String?)

    fun onFailed(errCode: Int, errMsg: String)
}

/** The exchanged token comes as an account holding it. */
interface IExchangeTokenCallback {
    fun onSuccess(account: Account?)

    fun onFailed(errCode: Int, errMsg: String)
}

/** The refreshed web token (cookie token or ltoken), already stored. */
interface IRefreshTokenCallback {
    fun onSuccess(token: String)

    fun onFailed(errCode: Int, errMsg: String)
}

interface ISendCaptchaCallback {
    /** isNew: the number has no account yet; count: seconds until another code may be sent. */
    fun onSuccess(isNew: Boolean, count: Int)

    fun onFailed(errCode: Int, errMsg: String)
}

interface IOneKeyLoginGetPhoneCallback {
    /** The masked number and its carrier. */
    fun onSuccess(phone: String, operator: String)

    fun onFailed(errCode: Int, errMsg: String)
}

interface IOneKeyLoginAuthCallback {
    fun onSuccess(flashToken: String)

    fun onFailed(errCode: Int, errMsg: String)
}

interface ILoginFlowErrorListener {
    fun onHttpRequestError(url: String, errMsg: String)
}

interface IQRLoginCallback {
    fun onSuccess()

    fun onFailed(errCode: Int, errMsg: String)
}

/** A scanned QR code's status: url is the passport QR url (a V1 code's after the panda hop). */
interface IFetchQRStatusCallback {
    fun onSuccess(url: String, entity: com.landaren.platform.account.sdk.login.qr.ScanQRLoginEntity)

    fun onFailed(code: Int, msg: String)
}

interface IActionTicketCallback {
    fun onSuccess(ticket: String)

    fun onFailed(errCode: Int, errMsg: String)
}

/** The bind-email / bind-mobile page's result. */
interface IBindCallback {
    fun onSuccess()

    fun onFailed(errCode: Int, errMsg: String)

    fun onCancel()
}
