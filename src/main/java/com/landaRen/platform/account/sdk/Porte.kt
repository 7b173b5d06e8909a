package com.landaren.platform.account.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.account.sdk.callback.ICommonCallback
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.config.LoginConfigUtils
import com.landaren.platform.account.sdk.config.PorteBoxConfigManager
import com.landaren.platform.account.sdk.db.AccountDao
import com.landaren.platform.account.sdk.db.AccountDbHelper
import com.landaren.platform.account.sdk.login.qr.PorteQRLoginManager
import com.landaren.platform.account.sdk.login.tap.PorteTapLoginManager
import com.landaren.platform.account.sdk.risk.RiskManager
import com.landaren.platform.account.sdk.ui.IPorteRealNameEventListener
import com.landaren.platform.account.sdk.ui.PorteCustomUIHelper
import com.landaren.platform.account.sdk.ui.PorteLoginActivity
import java.util.UUID

/**
 * The account SDK's entry: [init] sets the env and finds the stored accounts; the login flows are
 * LoginManager's, the account store PorteAccountManager's.
 */
object Porte {
    /** Names this run of the SDK in the account reports. */
    var lifeCycleId: String = ""

    fun init(context: Context, env: PorteEnv) {
        PorteInfo.applicationContext = context.applicationContext
        PorteInfo.env = env
        lifeCycleId = UUID.randomUUID().toString()
        PorteTokenManager.setEnv(env)
        LoginConfigUtils.setEnv(env)
        AccountDbHelper.setEnv(env)
        AccountDao.reset()
        PorteAccountManager.restore()
        PorteBoxConfigManager.fetch(env)
        PorteTokenManager.maintainToken()
        RiskManager.setup(context, true)
        PorteTapLoginManager.init()
        PorteQRLoginManager.initPandaQRUrl(ConfigCenter.currentConfig().url("pandaQRScan"))
    }

    /** Opens the SDK's login screen (account + password, or phone + SMS code). */
    fun showLogin(activity: Activity, callback: ILoginCallback?) {
        PorteLoginActivity.start(activity, callback)
    }

    /** After a protective ban: opens the reset-password page for loginName. */
    fun protect(activity: Activity, loginName: String) {
        val url = ConfigCenter.currentConfig().url("porteResetPasswordUrl")
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url).buildUpon().appendQueryParameter("account", loginName).build())
        )
    }

    /** The real-name update a login asks for (update_realname), through the host's real-name view. */
    fun rebindRealName(activity: Activity, callback: ICommonCallback, actionTicket: String?) {
        val handler = PorteCustomUIHelper.realNameViewHandler
        if (handler == null) {
            callback.onFailed(-20024, actionTicket ?: "")
            return
        }
        handler(activity, null, object : IPorteRealNameEventListener {
            override fun onSuccess() {
                callback.onSuccess()
            }

            override fun onFailed(errCode: Int, errMsg: String, flag: Boolean) {
                callback.onFailed(errCode, errMsg)
            }
        })
    }
}
