package com.landaRen.sdk.platform.module.login.localphone

/**
 * The one-key login with the phone's own number: it needs the carrier's SDK, which this build does
 * not start, so it is never open and the other login screens are used.
 */
object LocalPhoneLoginManager {
    fun hasOpen(): Boolean = false

    fun isGetPhoneSucceed(): Boolean = false

    fun openOneKeyLogin() {}
}
