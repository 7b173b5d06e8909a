package com.landaren.platform.account.sdk.risk

import android.app.Activity

/**
 * Holds the place of RiskManager.kt (beside this file) until the risk part is in the build: the
 * login flows' one call into it. A login the server sends to risk verification fails with the
 * server's message. Delete this file when RiskManager.kt is built.
 */
object RiskManager {
    fun loginRiskVerify(activity: Activity, message: String?, verifyInfo: String?, callback: ICheckRiskVerifiedCallback) {
        callback.onFailed(-20000, message ?: "")
    }
}
