/*
 * Sends account-list login actions to the Kibana report. The type is one of the three constants
 * below, and the uid may be null.
 */
package com.landaRen.sdk.platform.module.trace

import com.landaRen.sdk.platform.module.kibana.MDKKibanaReport

/** What the user does on the account list. */
object MDKInternalTracker {
    const val ACCOUNT_LIST_CHOSE = 1
    const val ACCOUNT_LIST_DELETE = 2
    const val ACCOUNT_LIST_LOGIN_OTHER = 3

    fun traceAccountListLogin(type: Int, uid: String? = null) {
        MDKKibanaReport.report("account_list", "account_list_login", type, "", hashMapOf("uid" to uid))
    }
}
