/*
 * Hands the ticket-check response, including null, together with the VerifyCallback to
 * ModifyRealNameService.verifyTicketResponse, so the branch that runs is decided there.
 */
package com.landaRen.sdk.platform.module.realname.modify

import com.torvinor.module.platform.http.ProgressSubscriber
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.support.ToastUtils

class TicketCommonSubscriber(
    private val callback: ModifyRealNameService.VerifyCallback
) : ProgressSubscriber<BaseResponse<Any>>() {

    override fun call(t: BaseResponse<Any>?) {
        ModifyRealNameService.verifyTicketResponse(t, callback)
    }

    /**
     * Uses the same toast choice as the other subscribers: the plain toast when REALNAME_TYPE is
     * 3, otherwise the replaceable toast with "negative" and null shown as empty.
     */
    override fun showToast(msg: String?) {
        if (ModifyRealNameService.REALNAME_TYPE == 3) {
            ToastUtils.show(msg)
        } else {
            ReplaceableUIManager.showToast((msg ?: ""), "negative")
        }
    }
}
