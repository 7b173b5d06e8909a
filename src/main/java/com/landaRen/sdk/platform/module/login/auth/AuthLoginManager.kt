package com.landaRen.sdk.platform.module.login.auth

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.landaRen.sdk.platform.config.MDKConfig
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.login.auth.AuthCaller

/**
 * Login through the community app: it opens with an auth request and comes back to the game by the
 * deep link landaren-sdk://auth_login?result_code=..&ticket=..&nick_name=.. (SchemeActivity), which
 * arrives as the local broadcast [AUTH_BROADCAST_ACTION]. [login] (the account SDK's auth login)
 * then logs in with the ticket.
 */
object AuthLoginManager {
    const val AUTH_BROADCAST_ACTION = "com.landaRen.sdk.platform.AUTH_LOGIN_RESULT"
    private const val SCHEME = "landaren-sdk"
    private const val HOST = "auth_login"
    private val authRequest = Uri.parse("landaren-community://auth_login?back=$SCHEME://$HOST")

    fun isValidAuthLink(uri: Uri): Boolean = uri.scheme == SCHEME && uri.host == HOST

    /** Only when the community app is installed to answer the request. */
    fun hasAuthLoginView(): Boolean {
        val activity = MDKConfig.getInstance().activity ?: return false
        return Intent(Intent.ACTION_VIEW, authRequest).resolveActivity(activity.packageManager) != null
    }

    fun openAuthLoginView() {
        MDKConfig.getInstance().activity?.startActivity(Intent(Intent.ACTION_VIEW, authRequest))
    }

    private class Request(val activity: Activity, val callback: ILoginCallback)

    private var waiting: Request? = null
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val request = waiting ?: return
            waiting = null
            if (!AuthCaller.isAuthConfirmed(intent.getStringExtra("result_code"))) {
                request.callback.onCancel(-20013)
                return
            }
            AuthCaller.loginByAuthTicket(request.activity, intent.getStringExtra("ticket"), intent.getStringExtra("nick_name"), request.callback)
        }
    }

    /** Asks the community app (bbsPackageName) to authorise this game's login with authKey; answers on callback. */
    fun login(activity: Activity, authKey: String, appSign: String, bbsPackageName: String, bbsMinVersion: String, callback: ILoginCallback) {
        if (!registered) {
            LocalBroadcastManager.getInstance(activity.applicationContext).registerReceiver(receiver, IntentFilter(AUTH_BROADCAST_ACTION))
            registered = true
        }
        val code = AuthCaller.openMYSAuth(activity, authKey, activity.packageName, appSign, bbsPackageName, bbsMinVersion)
        waiting = if (code == 0) Request(activity, callback) else null
        if (code != 0) callback.onFailed(code, "community app not available")
    }
}
