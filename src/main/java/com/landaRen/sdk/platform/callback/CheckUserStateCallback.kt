package com.landaRen.sdk.platform.callback

/** The logged-in user's contact and real-name state. */
interface CheckUserStateCallback {
    fun onResult(email: String?, mobile: String?, identityCard: String?, emailVerify: String?)
}
