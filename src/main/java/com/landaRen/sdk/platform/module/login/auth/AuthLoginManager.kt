package com.landaRen.sdk.platform.module.login.auth

import android.content.Intent
import android.net.Uri
import com.landaRen.sdk.platform.config.MDKConfig

/**
 * Login through the community app: it opens with an auth request and comes back to the game by the
 * deep link landaren-sdk://auth_login?result_code=..&ticket=..&nick_name=.. (SchemeActivity).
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
}
