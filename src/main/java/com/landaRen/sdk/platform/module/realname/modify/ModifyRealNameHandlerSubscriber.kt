/*
 * Turns the response to the real-name change request into one of three callback calls: success
 * with the returned data, ticket expiry so the caller can retry, or failure after the server
 * message is shown. Messages use the plain toast when REALNAME_TYPE is 3 and the replaceable UI
 * toast otherwise.
 */
package com.landaRen.sdk.platform.module.realname.modify

import com.torvinor.module.platform.http.ProgressSubscriber
import com.landaRen.sdk.platform.entity.ModifyRealNameEntity
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.combo.support.ToastUtils

public class ModifyRealNameHandlerSubscriber (
    private val callback: ModifyRealNameService.ModifyRealNameCallback
) : ProgressSubscriber<BaseResponse<ModifyRealNameEntity>>() {


    override fun call(t: BaseResponse<ModifyRealNameEntity>?) {
        // A null response returns without calling the callback at all, so the caller gets neither
        // success nor failure.
        if (t == null) {
            return
        }
        if (t.isSuccess) {
            callback.onSuccess(t.data)
            return
        }

        if (t.retCode == -276) {
            // ticket过期，交给回调重新获取
            callback.onTicketExpired()
            return
        }

        // 实名类型为3时使用普通Toast
        if (ModifyRealNameService.REALNAME_TYPE == 3) {
            ToastUtils.show(t.message())
        } else {
            ReplaceableUIManager.showToast(t.message())
        }
        callback.onFailed()
    }

    override fun showToast(msg: String?) {
        // 实名类型为3时使用普通Toast
        if (ModifyRealNameService.REALNAME_TYPE == 3) {
            ToastUtils.show(msg)
        } else {
            ReplaceableUIManager.showToast((msg ?: ""), "negative")
        }
    }
}
