/*
 * Turns each account-flow milestone into a named tracking event. Every public method picks an
 * event name and a small parameter map, and passes both to the private track helper, which files
 * them under category "track" with PorteH5logUtils.report. The methods keep no state. A start and
 * a finish event are separate calls that the caller makes at each end of a flow.
 */
package com.landaren.platform.account.sdk.report

import com.landaren.platform.account.sdk.utils.PorteH5logUtils

/** The account SDK's tracking events (login, logout, reactivation), sent to the log service. */
object PorteReportUtils {
    /**
     * The params default to an empty map, so events like logout_start carry only the module,
     * category and event keys that PorteH5logUtils.report adds.
     */
    private fun track(event: String, params: Map<String, Any?> = emptyMap()) {
        PorteH5logUtils.report("track", event, params)
    }

    fun reportLoginStart(loginType: Int) = track("login_start", mapOf("login_type" to loginType))

    fun reportOnekeyLoginStart() = track("onekey_login_start")

    fun reportLogoutStart() = track("logout_start")

    fun reportLoginFinish(success: Boolean) = track("login_finish", mapOf("success" to success))

    /**
     * Shares the event name login_finish with reportLoginFinish but adds login_type, and fixes
     * success to false.
     */
    fun reportLoginFinishFailed(loginType: Int) = track("login_finish", mapOf("success" to false, "login_type" to loginType))

    fun reportOneKeyLoginError(code: Int, msg: String) = track("onekey_login_error", mapOf("code" to code, "msg" to msg))

    fun reportReactivateStart() = track("reactivate_start")

    fun reportReactivateFinishSucceed() = track("reactivate_finish", mapOf("success" to true))

    fun reportReactivateFinishFailed() = track("reactivate_finish", mapOf("success" to false))

    /**
     * The uuid defaults to an empty string, so the uuid key is present in every reactivate_failed
     * event, even when the caller passes nothing.
     */
    fun reportReactivateFailed(uuid: String = "") = track("reactivate_failed", mapOf("uuid" to uuid))

    fun reportReactivateBizStart() = track("reactivate_biz_start")

    fun reportReactivateBizFinishSucceed() = track("reactivate_biz_finish", mapOf("success" to true))

    fun reportReactivateBizFinishFailed() = track("reactivate_biz_finish", mapOf("success" to false))

    fun reportReactivateBizFailed(uuid: String = "") = track("reactivate_biz_failed", mapOf("uuid" to uuid))

    fun reportCallAuth(result: Int) = track("call_auth", mapOf("result" to result))

    fun reportAuthLoginResult(result: Int) = track("auth_login", mapOf("result" to result))

    fun reportFetchQRStatusStart() = track("qr_fetch_start")

    /**
     * clientType may be null; the map then holds a null value under client_type, which the
     * Map<String, Any?> parameter allows.
     */
    fun reportFetchQRStatusFinish(result: Int, clientType: Int?) =
        track("qr_fetch_finish", mapOf("result" to result, "client_type" to clientType))

    fun reportConfirmQRLoginStart(clientType: Int?) = track("qr_confirm_start", mapOf("client_type" to clientType))

    fun reportConfirmQRLoginFinish(result: Int, clientType: Int?) =
        track("qr_confirm_finish", mapOf("result" to result, "client_type" to clientType))

    fun reportAccountCenter(stage: String, result: Int) = track("account_center", mapOf("stage" to stage, "result" to result))
}
