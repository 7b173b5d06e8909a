package com.landaRen.sdk.platform.module.realname.modify

import android.content.Intent
import android.text.TextUtils

import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.sdk.platform.common.view.TwoBottomBtnDialog
import com.landaRen.sdk.platform.module.login.LoginManager
import com.landaRen.sdk.platform.module.login.view.BaseInterfaceActivity
import com.landaRen.sdk.platform.module.realname.RealNameManager
import com.landaRen.support.utils.StringUtils

/**
 * This is registered as "Login.ModifyRealName", and the same key is passed to reShowLoginUI when
 * leaving.
 */
public class NewModifyRealNameActivity constructor(sdkActivity: SdkActivity, intent: Intent) : BaseInterfaceActivity("Login.ModifyRealName", sdkActivity, intent)  {

    val modifyRealNameLayout: ModifyRealNameLayout

    init {
        modifyRealNameLayout = ModifyRealNameLayout(sdkActivity)
        // The layout replaces the whole SdkActivity content view before its listener is attached.
        sdkActivity.setContentView(modifyRealNameLayout)

        modifyRealNameLayout.setActionListener(object : ModifyRealNameLayout.ActionListener {
            // Back is guarded by a dialog. Only button 2 leaves; any other button keeps the user
            // on this screen.
            override fun onBack() {
                // 确认返回后才回到之前的界面
                TwoBottomBtnDialog(
                    this@NewModifyRealNameActivity.sdkActivity,
                    { button ->
                        if (button == 2) {
                            // The real-name result is reported as false before navigating away.
                            RealNameManager.getInstance().callback(false)
                            // A null or empty backModel returns to the login UI. Otherwise the
                            // SdkActivity handles the back press.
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

            override fun onVerify(name: String, number: String) {
            }
        })
    }
}
