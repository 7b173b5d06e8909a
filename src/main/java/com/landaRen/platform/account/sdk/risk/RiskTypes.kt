package com.landaren.platform.account.sdk.risk

import com.google.gson.annotations.SerializedName

interface IRiskVerifyCallback {
    fun onSuccess()

    fun onStageChange(stage: RiskStage)

    fun onFailed(code: Int, msg: String)

    fun onCancel(code: Int)
}

interface ICreateBySmartCaptchaTicketCallback {
    fun onSuccess(data: GeeTestParam)

    fun onFailed(code: Int, msg: String)
}

interface ICheckSmartCaptchaCallback {
    fun onSuccess()

    fun onFailed(code: Int, msg: String)
}

enum class RiskStage {
    COMPLETE,
    REQUEST,
    GEETEST_VERIFY_START,
    WEB_VERIFY_START
}

enum class RiskError(val type: Int) {
    UNINIT(-20050),
    INVOKE_PARAM_INVALIED(-20051),
    RISK_CHECK_VERIFIED_PARAM_ERROR(-20052),
    RISK_CHECK_VERIFIED_NET_ERROR(-20053),
    RISK_RESPONSE_RET_ERROR(-20054),
    REQUEST_GEETEST_PARAM_ERROR(-20055),
    VERIFY_GEETEST_RESULT_ERROR(-20056)
}

enum class VerifyType(val type: String) {
    GEETEST("geetest"),
    AUTH_ENTICATION("authentication"),
    BIND_PHONE("bind_mobile")
}

/** Header x-rpc-verify: the verification to pass (verify_str, a [RiskVerifyParam] as JSON) and the login's ticket. */
data class RiskVerifyInfo(
    @SerializedName("verify_str") val verifyStr: String?,
    @SerializedName("action_ticket") val actionTicket: String?
)

data class RiskVerifyParam(
    @SerializedName("risk_actions") val riskActions: List<RiskActionsParam>?,
    @SerializedName("verify_type") val verifyType: String,
    @SerializedName("ticket") val ticket: String
)

/** One way to pass the check: its type, its ticket and the button text offering it. */
data class RiskActionsParam(
    @SerializedName("verify_type") val verifyTypeItem: String,
    @SerializedName("ticket") val ticketItem: String,
    @SerializedName("risk_text") val riskTextItem: String?
)

/** The captcha a GeeTest check shows. */
data class GeeTestParam(@SerializedName("captcha_id") val captchaId: String?)
