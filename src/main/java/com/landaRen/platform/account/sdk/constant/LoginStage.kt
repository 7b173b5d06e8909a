/*
 * Stage names for tracking login UI steps, one enum per login flow plus one for the user center.
 * The password, SMS and one-key enums hold the same thirteen names with identical strings, so only
 * the enum type tells those flows apart. QRLoginStage keeps just the seven risk-check steps. Each
 * stage string is the constant's name in lowercase.
 */
package com.landaren.platform.account.sdk.constant

/** The UI steps of a password login, as tracked. */
enum class PwdLoginStage(val stage: String) {
    /**
     * Reactivation of an account being deleted: the dialog opening, then the user's cancel or
     * confirm, the answer ReactivateDialogListener handles.
     */
    OPEN_REACTIVATE_VIEW("open_reactivate_view"),
    CLICK_REACTIVATE_CANCEL("click_reactivate_cancel"),
    CLICK_REACTIVATE_CONFIRM("click_reactivate_confirm"),
    /**
     * The same three steps for a game (biz) account being deleted, whose answer
     * ReactivateBizDialogListener handles.
     */
    OPEN_REACTIVATE_BIZ_VIEW("open_reactivate_biz_view"),
    CLICK_REACTIVATE_BIZ_CANCEL("click_reactivate_biz_cancel"),
    CLICK_REACTIVATE_BIZ_CONFIRM("click_reactivate_biz_confirm"),
    /**
     * Risk-check steps: a dialog to cancel or confirm, a verify view opened and closed, and
     * whether the check failed or succeeded.
     */
    OPEN_RISK_VERIFY_DIALOG("open_risk_verify_dialog"),
    CLICK_RISK_VERIFY_CANCEL("click_risk_verify_cancel"),
    CLICK_RISK_VERIFY_CONFIRM("click_risk_verify_confirm"),
    OPEN_RISK_VERIFY_VIEW("open_risk_verify_view"),
    CLOSE_RISK_VERIFY_VIEW("close_risk_verify_view"),
    RISK_VERIFY_FAILED("risk_verify_failed"),
    RISK_VERIFY_SUCCEED("risk_verify_succeed")
}

/** The UI steps of an SMS login, as tracked. */
enum class SmsLoginStage(val stage: String) {
    OPEN_REACTIVATE_VIEW("open_reactivate_view"),
    CLICK_REACTIVATE_CANCEL("click_reactivate_cancel"),
    CLICK_REACTIVATE_CONFIRM("click_reactivate_confirm"),
    OPEN_REACTIVATE_BIZ_VIEW("open_reactivate_biz_view"),
    CLICK_REACTIVATE_BIZ_CANCEL("click_reactivate_biz_cancel"),
    CLICK_REACTIVATE_BIZ_CONFIRM("click_reactivate_biz_confirm"),
    OPEN_RISK_VERIFY_DIALOG("open_risk_verify_dialog"),
    CLICK_RISK_VERIFY_CANCEL("click_risk_verify_cancel"),
    CLICK_RISK_VERIFY_CONFIRM("click_risk_verify_confirm"),
    OPEN_RISK_VERIFY_VIEW("open_risk_verify_view"),
    CLOSE_RISK_VERIFY_VIEW("close_risk_verify_view"),
    RISK_VERIFY_FAILED("risk_verify_failed"),
    RISK_VERIFY_SUCCEED("risk_verify_succeed")
}

/** The UI steps of a one-key login, as tracked. */
enum class OneKeyLoginStage(val stage: String) {
    OPEN_REACTIVATE_VIEW("open_reactivate_view"),
    CLICK_REACTIVATE_CANCEL("click_reactivate_cancel"),
    CLICK_REACTIVATE_CONFIRM("click_reactivate_confirm"),
    OPEN_REACTIVATE_BIZ_VIEW("open_reactivate_biz_view"),
    CLICK_REACTIVATE_BIZ_CANCEL("click_reactivate_biz_cancel"),
    CLICK_REACTIVATE_BIZ_CONFIRM("click_reactivate_biz_confirm"),
    OPEN_RISK_VERIFY_DIALOG("open_risk_verify_dialog"),
    CLICK_RISK_VERIFY_CANCEL("click_risk_verify_cancel"),
    CLICK_RISK_VERIFY_CONFIRM("click_risk_verify_confirm"),
    OPEN_RISK_VERIFY_VIEW("open_risk_verify_view"),
    CLOSE_RISK_VERIFY_VIEW("close_risk_verify_view"),
    RISK_VERIFY_FAILED("risk_verify_failed"),
    RISK_VERIFY_SUCCEED("risk_verify_succeed")
}

/** The UI steps of a QR login's risk check, as tracked. */
enum class QRLoginStage(val stage: String) {
    /**
     * Unlike the other three login flows, there are no reactivation steps here.
     */
    OPEN_RISK_VERIFY_DIALOG("open_risk_verify_dialog"),
    CLICK_RISK_VERIFY_CANCEL("click_risk_verify_cancel"),
    CLICK_RISK_VERIFY_CONFIRM("click_risk_verify_confirm"),
    OPEN_RISK_VERIFY_VIEW("open_risk_verify_view"),
    CLOSE_RISK_VERIFY_VIEW("close_risk_verify_view"),
    RISK_VERIFY_FAILED("risk_verify_failed"),
    RISK_VERIFY_SUCCEED("risk_verify_succeed")
}

/**
 * A single stage: the user center opening.
 */
enum class UserCenterStage(val stage: String) {
    OPEN_USER_CENTER("open_user_center")
}
