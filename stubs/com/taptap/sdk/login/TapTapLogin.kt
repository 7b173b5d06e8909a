/*
 * Stand-in for the TapTap SDK's login (a sign-in service, not served): a plain dialog in place of
 * the TapTap app asks to authorise the game's client id for the TapTap user of the device ([user],
 * which a test or the console may set). Authorising answers an access token whose kid names that
 * user for that client; [userOf] is what the account server asks the TapTap service about a kid.
 */
package com.taptap.sdk.login

import android.app.Activity
import android.app.AlertDialog
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AccessToken(val kid: String?)

class TapTapAccount(val accessToken: AccessToken?, val name: String)

object TapTapLogin {
    /** The TapTap user logged in on this device. */
    @Volatile
    var user: String = "tapper"

    /** kid -> (client id, user) */
    private val kids = ConcurrentHashMap<String, Pair<String, String>>()

    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        val clientId = TapTapSdk.options?.clientId ?: return callback.onFail(TapTapException("TapTap SDK not initialised"))
        if ("public_profile" !in scopes) return callback.onFail(TapTapException("scope public_profile required"))
        AlertDialog.Builder(activity)
            .setTitle("TapTap")
            .setMessage("Authorise $clientId to use the profile of $user?")
            .setCancelable(false)
            .setNegativeButton("Cancel") { _, _ -> callback.onCancel() }
            .setPositiveButton("Authorise") { _, _ ->
                val kid = UUID.randomUUID().toString().also { kids[it] = clientId to user }
                callback.onSuccess(TapTapAccount(AccessToken(kid), user))
            }
            .show()
    }

    /** The user a kid was issued to for clientId, or null. */
    fun userOf(clientId: String, kid: String): String? = kids[kid]?.takeIf { it.first == clientId }?.second
}
