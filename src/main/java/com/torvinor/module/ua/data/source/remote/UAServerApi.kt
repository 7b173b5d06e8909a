/*
 * Posts the app id, language and a known major.minimum version to the compare endpoint and reports
 * the server's answer through the given callback.
 */
package com.torvinor.module.ua.data.source.remote

import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.torvinor.module.ua.UAContext
import com.torvinor.module.ua.data.UserAgreementInfoEntity

object UAServerApi {
    /** Asks the server (url id uaCompareProtocol) whether the agreement of this app and language differs from major.minimum. */
    fun compareProtocolVersion(major: Int, minimum: Int, callback: ComboResponseCallback<UserAgreementInfoEntity?>) {
        // App id and language are read from UAContext at call time, so a set_language or setAppId
        // affects every later request.
        val body = mapOf(
            "app_id" to UAContext.getAppId(),
            "language" to UAContext.getLanguage(),
            "major" to major,
            "minimum" to minimum
        )
        // A failure while building or enqueueing the request reaches the same callback as
        // onFailure with code -1, so the caller is answered either way.
        try {
            ComboNetClient.default().requestWithUrlId("uaCompareProtocol").withRequestConfig { it.post(body) }.enqueue(callback)
        } catch (e: Exception) {
            callback.onFailure(-1, e)
        }
    }
}
