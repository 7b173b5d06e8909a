/*
 * Receives the ticket response and passes its ticket string to the given action only on success;
 * in the modify flow, that action starts the check step.
 */
package com.landaRen.sdk.platform.module.realname.modify

import com.torvinor.module.platform.http.ProgressSubscriber
import com.landaRen.sdk.platform.entity.TicketEntity
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.support.ToastUtils

class TicketRequestSubscriber(
   private val action:(String)->Unit
) : ProgressSubscriber<TicketEntity>() {

    override fun call(t: TicketEntity?) {
        // A null or unsuccessful response invokes nothing, so the flow stops here and no result
        // reaches RealNameManager.
        if (t == null) {
            return
        }
        if (t.isSuccess) {
            action.invoke(t.ticket)
        }
    }

    override fun showToast(msg: String?) {
        if (ModifyRealNameService.REALNAME_TYPE == 3) {
            ToastUtils.show(msg)
        } else {
            ReplaceableUIManager.showToast((msg ?: ""), "negative")
        }
    }
}
