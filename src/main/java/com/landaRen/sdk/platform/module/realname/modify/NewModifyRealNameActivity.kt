/*
 * Shows the real-name change screen and runs a three-step server flow when the user submits a name
 * and number: fetch a ticket, check it, then send the change with that ticket. Each step's
 * subscriber turns its response into calls on a callback. An expired ticket at either the check or
 * the send step starts again from fetching a new ticket. Results go to RealNameManager as true or
 * false, and leaving through the back button asks for confirmation first.
 */
package com.landaRen.sdk.platform.module.realname.modify

import android.content.Intent
import android.text.TextUtils

import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.sdk.platform.common.view.TwoBottomBtnDialog
import com.landaRen.sdk.platform.entity.ModifyRealNameEntity
import com.landaRen.sdk.platform.module.login.LoginManager
import com.landaRen.sdk.platform.module.login.view.BaseInterfaceActivity
import com.landaRen.sdk.platform.module.realname.RealNameManager
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.plugin.ui.ReplaceableUIManager

public class NewModifyRealNameActivity constructor(sdkActivity: SdkActivity, intent: Intent) : BaseInterfaceActivity("Login.ModifyRealName", sdkActivity, intent)  {

    val modifyRealNameLayout: ModifyRealNameLayout

    init {
        modifyRealNameLayout = ModifyRealNameLayout(sdkActivity)
        sdkActivity.setContentView(modifyRealNameLayout)

        modifyRealNameLayout.setActionListener(object : ModifyRealNameLayout.ActionListener {
            override fun onBack() {
                // 确认返回后才回到之前的界面
                TwoBottomBtnDialog(
                    this@NewModifyRealNameActivity.sdkActivity,
                    { button ->
                        if (button == 2) {
                            // Only button 2 leaves the screen, and it reports false before
                            // navigating away.
                            RealNameManager.getInstance().callback(false)
                            // When backModel is empty, the login UI is shown again under this
                            // screen's tag; otherwise the host activity handles the back press.
                            if (TextUtils.isEmpty(backModel)){
                                LoginManager.getInstance()
                                    .reShowLoginUI("Login.ModifyRealName");
                            }else {
                                this@NewModifyRealNameActivity.sdkActivity.onCodeBackPressed(true)
                            }
                        }
                    },
                    StringUtils.safeFormat(
                        MDKTools.getString("realname_close_notice"),
                        MDKTools.getString("login")
                    ),
                    MDKTools.getString("ensure_back"),
                    MDKTools.getString("realname_continue")
                ).show()
            }

            override fun onClose() {
                // 关闭按钮不做任何处理
            }

            override fun onVerify(name: String, number: String) = verify(name, number)
        })
    }

    /**
     * Gets a ticket, checks it and sends the name and number with it; an expired ticket (-276) starts
     * again with a new one. Success reports true and leaves; a failure shows its message and reports false.
     */
    private fun verify(name: String, number: String) {
        ModifyRealNameService.requestTicket().subscribe(TicketRequestSubscriber { ticket ->
            ModifyRealNameService.checkTicket(ticket).subscribe(TicketCommonSubscriber(object : ModifyRealNameService.VerifyCallback {
                override fun onSuccess() = send(ticket, name, number)
                // The retry fetches a fresh ticket with the same name and number, and no retry
                // count is kept.
                override fun onTicketExpired() = verify(name, number)
                override fun onFailed(msg: String) {
                    ReplaceableUIManager.showToast(msg, "negative")
                    RealNameManager.getInstance().callback(false)
                }
            }))
        })
    }

    /**
     * Sends the change with a ticket that has passed the check; only verify's success branch calls
     * this.
     */
    private fun send(ticket: String, name: String, number: String) {
        ModifyRealNameService.modifyRealName(ticket, name, number).subscribe(ModifyRealNameHandlerSubscriber(object : ModifyRealNameService.ModifyRealNameCallback {
            override fun onSuccess(entity: ModifyRealNameEntity?) {
                RealNameManager.getInstance().callback(true)
                sdkActivity.onCodeBackPressed(true)
            }

            override fun onTicketExpired() = verify(name, number)
            // The send subscriber has already shown the server message before this runs, so only
            // the false result is reported here.
            override fun onFailed() = RealNameManager.getInstance().callback(false)
        }))
    }
}
