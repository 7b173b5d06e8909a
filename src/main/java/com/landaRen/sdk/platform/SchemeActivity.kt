/*
 * Receives a deep link, logs it, forwards auth login results from it to the rest of the app as a
 * local broadcast, and closes itself at once. The activity shows no UI.
 */
package com.landaRen.sdk.platform

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.landaRen.sdk.platform.module.login.auth.AuthLoginManager
import com.landaren.combo.trace.H5LogProxy

class SchemeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged before any checks, so every incoming link is recorded, including ones that are
        // later ignored.
        H5LogProxy.recordEvent(
            hashMapOf(
                "module" to "auth_login",
                "function" to "back_game_scheme",
                "msg" to intent?.data?.toString()
            )
        )
        if (intent != null) handleSchema()
        // Called whether or not the link was handled, so the activity never stays on screen.
        finish()
    }


    private fun handleSchema() {
        val uri = intent.data
        // Links that fail isValidAuthLink send nothing and get no second log entry.
        if (uri != null && AuthLoginManager.isValidAuthLink(uri)) {
            // This local intent shadows the activity's intent inside the block.
            val intent = Intent(AuthLoginManager.AUTH_BROADCAST_ACTION).apply {
                // getQueryParameter returns null for a parameter that is absent, so any of these
                // three extras may be null.
                putExtra("result_code", uri.getQueryParameter("result_code"))
                putExtra("ticket", uri.getQueryParameter("ticket"))
                putExtra("nick_name", uri.getQueryParameter("nick_name"))
            }
            // LocalBroadcastManager delivers only to receivers registered in this app process.
            LocalBroadcastManager.getInstance(this.application).sendBroadcast(intent)
            H5LogProxy.recordEvent(
                hashMapOf(
                    "module" to "auth_login",
                    "function" to "handle_schema",
                )
            )
        }
    }
}
