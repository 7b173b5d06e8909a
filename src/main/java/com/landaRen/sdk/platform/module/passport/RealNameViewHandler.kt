package com.landaRen.sdk.platform.module.passport

import android.app.Activity
import android.os.Bundle
import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.module.login.view.BaseInterfaceActivity
import com.landaRen.sdk.platform.module.realname.RealNameManager
import com.landaRen.sdk.platform.module.realname.modify.NewModifyRealNameActivity
import com.landaren.platform.account.sdk.constant.LoginType
import com.landaren.platform.account.sdk.ui.IPorteRealNameEventListener

/**
 * The real-name screen the account SDK opens when an account must give its real name: the modify
 * screen, whose outcome goes back to listener. Outside a login, back returns to the game.
 */
class RealNameViewHandler(private val notice: String, private val isLogin: Boolean) :
    (Activity, LoginType?, IPorteRealNameEventListener) -> Unit {
    override fun invoke(activity: Activity, loginType: LoginType?, listener: IPorteRealNameEventListener) {
        RealNameManager.getInstance().listener = listener
        SdkActivity.open(activity, NewModifyRealNameActivity::class.java, Bundle().apply {
            putString("notice", notice)
            if (!isLogin) putString(BaseInterfaceActivity.EXTRA_BACK_MODEL, "game")
        })
    }
}
