package com.landaRen.sdk.platform.module.login.auth

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.login.auth.AuthCaller
import com.landaren.platform.account.sdk.ui.IPorteDialogEventListener
import com.landaren.platform.account.sdk.ui.PorteDialogs
import com.torvinor.openapi.ComboApplication

/**
 * Login through the community app: [login] hands the authorize key to the app; the app returns to
 * the game through SchemeActivity with `comboauth://auth_login?result_code=&ticket=&nick_name=`,
 * which arrives here as the local broadcast [AUTH_BROADCAST_ACTION] and logs in with the ticket.
 */
object AuthLoginManager {
    const val AUTH_BROADCAST_ACTION = "com.landaren.sdk.platform.AUTH_LOGIN_RESULT"
    const val AUTH_SCHEME = "comboauth"
    private const val AUTH_HOST = "auth_login"

    private class Request(
        val activity: Activity,
        val authKey: String,
        val appSign: String,
        val bbsPackageName: String,
        val bbsMinVersion: String,
        val callback: ILoginCallback
    )

    private var last: Request? = null
    private var waiting = false
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val request = last?.takeIf { waiting } ?: return
            waiting = false
            if (!AuthCaller.isAuthConfirmed(intent.getStringExtra("result_code"))) {
                request.callback.onCancel(-20013)
                return
            }
            AuthCaller.loginByAuthTicket(request.activity, intent.getStringExtra("ticket"), intent.getStringExtra("nick_name"), request.callback)
        }
    }

    fun isValidAuthLink(uri: Uri): Boolean = uri.scheme == AUTH_SCHEME && uri.host == AUTH_HOST

    /** Asks the community app (bbsPackageName) to authorise this game's login; answers on callback. */
    fun login(activity: Activity, authKey: String, appSign: String, bbsPackageName: String, bbsMinVersion: String, callback: ILoginCallback) {
        if (!registered) {
            LocalBroadcastManager.getInstance(activity.applicationContext).registerReceiver(receiver, IntentFilter(AUTH_BROADCAST_ACTION))
            registered = true
        }
        last = Request(activity, authKey, appSign, bbsPackageName, bbsMinVersion, callback)
        val code = AuthCaller.openMYSAuth(activity, authKey, activity.packageName, appSign, bbsPackageName, bbsMinVersion)
        waiting = code == 0
        if (code != 0) callback.onFailed(code, "community app not available")
    }

    /** An auth login was offered in this run, so the login screens may go back to it. */
    fun hasAuthLoginView(): Boolean = last != null

    /** Offers the auth login again: a dialog whose confirm hands the key to the community app. */
    fun openAuthLoginView() {
        val request = last ?: return
        val activity = ComboApplication.getCurrentActivity() ?: request.activity
        PorteDialogs.confirm(activity, "", "Log in with the community app?", "Cancel", "Log in", object : IPorteDialogEventListener {
            override fun onAction(flag: Int) {
                if (flag == IPorteDialogEventListener.CONFIRM) {
                    login(activity, request.authKey, request.appSign, request.bbsPackageName, request.bbsMinVersion, request.callback)
                } else {
                    request.callback.onCancel(-20013)
                }
            }
        })
    }
}
