/*
 * Converts the authorization-login config reply into resultAction's five values. On success, these
 * are code 0, an empty message and the app fields. Otherwise, they are -1 and the server message.
 */
package com.landaren.platform.account.sdk.login.auth

import com.landaren.platform.account.sdk.entity.AuthLoginEntity
import com.landaren.platform.account.sdk.network.CommonResponse
import com.landaren.platform.account.sdk.utils.PorteLogUtils

internal class GetAuthLoginConfigHandler(
    private val resultAction: (
        code: Int?,
        msg: String?,
        appId: String?,
        appDisplayName: String?,
        appIcon: String?
    ) -> Unit
) : (CommonResponse<AuthLoginEntity>) -> Unit {

    override fun invoke(it: CommonResponse<AuthLoginEntity>) {
        if (it.isSuccess) {
            resultAction(0, "", it.data?.appId, it.data?.appDisplayName, it.data?.appIcon)
        } else {
            // The caller sees -1 regardless of the server's retCode, which appears only in the
            // warning below.
            resultAction(-1, it.message, null, null, null)
            PorteLogUtils.reportWarning("getAuthLoginConfig failed! code:${it.retCode} msg:${it.message}")
        }
    }
}
