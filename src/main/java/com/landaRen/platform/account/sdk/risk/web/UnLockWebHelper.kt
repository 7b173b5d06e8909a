package com.landaren.platform.account.sdk.risk.web

import android.app.Activity
import com.landaren.platform.account.sdk.network.CommonResponse
import retrofit2.Response

/**
 * A locked account is unlocked on the account web page. This build has no such page, so no answer
 * is taken as a lock and the login reports the server's answer itself.
 */
object UnLockWebHelper {
    fun dealAccountLock(
        activity: Activity,
        response: Response<out CommonResponse<*>>,
        loginName: String,
        lockCallback: () -> Unit,
        cancelCallback: () -> Unit
    ): Boolean = false
}
