/*
 * Adapts the dialog, network and web results of a risk check onto the SDK's callback interfaces.
 * The dialog listeners turn a button choice into RiskManager.dealRiskUserSelect or a cancel with
 * RISK_CANCELLED. The failure classes map a RequestException to onFailed, using a RiskError code
 * when the exception has no code. GeeTestTicketCallback chains the captcha, the GeeTest widget and
 * the server check, reporting stage changes along the way. The bind-mobile classes pass a server
 * ticket on to the web page.
 */
package com.landaren.platform.account.sdk.risk

import android.app.Activity
import com.landaren.platform.account.sdk.jiyan.JiyanUtils
import com.landaren.platform.account.sdk.network.RequestException
import com.landaren.platform.account.sdk.risk.web.RiskWebHelper
import com.landaren.platform.account.sdk.ui.IPorteDialogEventListener
import com.landaren.platform.account.sdk.utils.PorteLogUtils
import com.landaren.platform.sdk.devicefp.DeviceFpLogger
import com.landaren.platform.sdk.devicefp.FingerprintListener
import org.json.JSONObject

/** The code a risk check answers when the user closes its dialog or page. */
internal const val RISK_CANCELLED = -20013

/** The risk dialog with one way to verify: confirm starts it, cancel ends the login. */
internal class TwoButtonRiskDialogCallback(
    private val callback: ICheckRiskVerifiedCallback,
    private val activity: Activity,
    private val actionTicket: String?,
    private val param: RiskActionsParam
) : IPorteDialogEventListener {
    override fun onAction(flag: Int) {
        // Any flag other than CONFIRM, including CANCEL (1), counts as a cancel, so an unknown
        // flag also ends the login with RISK_CANCELLED.
        if (flag == IPorteDialogEventListener.CONFIRM) {
            RiskManager.dealRiskUserSelect(activity, actionTicket, param, callback)
        } else {
            RiskManager.reportClickVerifyCancel()
            callback.onCancel(RISK_CANCELLED)
        }
    }
}

/** The risk dialog with two ways to verify (flag 1 the first, 2 the second, else closed). */
internal class ThreeButtonRiskDialogCallback(
    private val callback: ICheckRiskVerifiedCallback,
    private val activity: Activity,
    private val actionTicket: String?,
    private val first: RiskActionsParam,
    private val second: RiskActionsParam
) : IPorteDialogEventListener {
    override fun onAction(flag: Int) {
        // Matches PorteDialogs.select: flag 1 is the negative button and 2 the positive one; the
        // neutral close button sends 0, which lands in else.
        when (flag) {
            1 -> RiskManager.dealRiskUserSelect(activity, actionTicket, first, callback)
            2 -> RiskManager.dealRiskUserSelect(activity, actionTicket, second, callback)
            else -> {
                RiskManager.reportClickVerifyCancel()
                callback.onCancel(RISK_CANCELLED)
            }
        }
    }
}

internal class DealRiskUserSelectFailureCallback(private val callback: ICheckRiskVerifiedCallback) : (RequestException) -> Unit {
    override fun invoke(e: RequestException) {
        // toRequestException gives a non-HTTP error a null code, so such a failure reports
        // RISK_CHECK_VERIFIED_NET_ERROR (-20053); an HTTP 500 reports 500.
        callback.onFailed(e.code ?: RiskError.RISK_CHECK_VERIFIED_NET_ERROR.type, e.message ?: "")
    }
}

internal class CheckRiskVerifiedFailureCallback(private val callback: ICheckRiskVerifiedCallback) : (RequestException) -> Unit {
    override fun invoke(e: RequestException) {
        callback.onFailed(e.code ?: RiskError.RISK_CHECK_VERIFIED_NET_ERROR.type, e.message ?: "")
        // The caller hears the failure before the verify-failed report is sent;
        // DealRiskUserSelectFailureCallback sends no such report.
        RiskManager.reportVerifyFailed()
    }
}

internal class CreateTicketFailureCallback(private val callback: ICreateBySmartCaptchaTicketCallback?) : (RequestException) -> Unit {
    override fun invoke(e: RequestException) {
        // With a null callback the failure is dropped; a null code becomes
        // REQUEST_GEETEST_PARAM_ERROR (-20055).
        callback?.onFailed(e.code ?: RiskError.REQUEST_GEETEST_PARAM_ERROR.type, e.message ?: "")
    }
}

internal class SmartCaptchaCheckFailureCallback(private val callback: ICheckSmartCaptchaCallback?) : (RequestException) -> Unit {
    override fun invoke(e: RequestException) {
        callback?.onFailed(e.code ?: RiskError.VERIFY_GEETEST_RESULT_ERROR.type, e.message ?: "")
    }
}

/** The GeeTest captcha of a risk ticket: shows it, then has the server check its result. */
internal class GeeTestTicketCallback(
    private val callback: IRiskVerifyCallback,
    private val activity: Activity,
    private val ticket: String
) : ICreateBySmartCaptchaTicketCallback {
    override fun onSuccess(data: GeeTestParam) {
        // Each path below sends COMPLETE before the final onSuccess, onFailed or onCancel, so the
        // stage opened here is closed on every outcome.
        callback.onStageChange(RiskStage.GEETEST_VERIFY_START)
        // A null captchaId is passed on as an empty string rather than stopping here; the widget's
        // result goes to the server together with this risk ticket.
        JiyanUtils.verify(activity, data.captchaId ?: "", { result ->
            RiskManager.checkSmartCaptcha(ticket, result, object : ICheckSmartCaptchaCallback {
                override fun onSuccess() {
                    callback.onStageChange(RiskStage.COMPLETE)
                    callback.onSuccess()
                }

                override fun onFailed(code: Int, msg: String) {
                    callback.onStageChange(RiskStage.COMPLETE)
                    callback.onFailed(code, msg)
                }
            })
        }, { code, msg ->
            callback.onStageChange(RiskStage.COMPLETE)
            // Only the widget's own cancel code becomes RISK_CANCELLED; any other widget error is
            // a failure with the widget's code and message.
            if (code == JiyanUtils.ERR_CANCELLED) callback.onCancel(RISK_CANCELLED) else callback.onFailed(code, msg)
        })
    }

    override fun onFailed(code: Int, msg: String) {
        callback.onStageChange(RiskStage.COMPLETE)
        callback.onFailed(code, msg)
    }
}

/** The action ticket for binding a phone came: the bind page opens with it. */
internal class BindMobileActionCallback(
    private val activity: Activity,
    private val actionType: String,
    private val callback: IRiskVerifyCallback
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        // optString returns an empty string when the JSON has no ticket, so the page still opens,
        // with an empty action_ticket; the status is fixed to StatusNew.
        RiskWebHelper.processBindPhone(activity, actionType, json.optString("ticket"), "StatusNew", callback)
    }
}

internal class BindMobileActionFailureCallback(private val callback: IRiskVerifyCallback) : (Int, String) -> Unit {
    override fun invoke(code: Int, msg: String) {
        callback.onFailed(code, msg)
    }
}

internal object RiskVerifyer {
    fun startBindPhone(activity: Activity, actionType: String, callback: IRiskVerifyCallback, ticket: String, status: String) {
        // Passes its arguments unchanged to RiskManager.startBindMobile.
        RiskManager.startBindMobile(activity, actionType, callback, ticket, status)
    }
}

/** The device fingerprint's log lines go to the account's local log. */
internal class DeviceFingerLogger : DeviceFpLogger {
    override fun log(message: String) {
        PorteLogUtils.i("devicefp: $message")
    }
}

internal class FingerprintChangeListener : FingerprintListener {
    override fun onChange(oldFp: String, newFp: String) {
        PorteLogUtils.i("devicefp changed: $oldFp -> $newFp")
    }
}
