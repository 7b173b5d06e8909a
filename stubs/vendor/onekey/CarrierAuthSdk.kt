/*
 * Stand-in for the carrier one-key login SDK (a sign-in service, not served): the SIM's number is
 * the one a test or the console sets (see vendor.PhoneAuthService), and its lookup takes
 * [lookupMillis]; the login page the carrier shows is a plain dialog with the masked number and
 * "Log in" / "Other way".
 */
package vendor.onekey

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import vendor.PhoneAuthService

object CarrierAuthSdk : PhoneAuthService("carrier") {
    /** The console's way to set the SIM's number. */
    @JvmStatic
    fun setSimNumber(number: String) {
        phone = number
    }

    /** How long the carrier takes to look the number up (ms); the console's way: setLookupTime. */
    @Volatile
    var lookupMillis = 0L

    @JvmStatic
    fun setLookupTime(millis: Long) {
        lookupMillis = millis
    }

    const val ERR_NO_SIM = 1023
    const val ERR_CANCELLED = 1011
    const val ERR_TIMEOUT = 1003

    /** The masked number and carrier (code 0), ERR_NO_SIM, or ERR_TIMEOUT once timeout ms pass before the lookup ends. */
    fun getPhoneInfo(timeout: Int, callback: (code: Int, phone: String?, operator: String?) -> Unit) {
        val masked = masked()
        when {
            masked == null -> callback(ERR_NO_SIM, null, null)
            lookupMillis > timeout -> Handler(Looper.getMainLooper()).postDelayed({ callback(ERR_TIMEOUT, null, null) }, timeout.toLong())
            else -> Handler(Looper.getMainLooper()).postDelayed({ callback(0, masked, "CMCC") }, lookupMillis)
        }
    }

    /** Shows the carrier's login page on activity; answers (0, token) or an error code. */
    fun openLoginAuth(activity: Activity?, callback: (code: Int, token: String?) -> Unit) {
        val masked = masked()
        if (masked == null || activity == null) return callback(ERR_NO_SIM, null)
        AlertDialog.Builder(activity)
            .setTitle("One-key login")
            .setMessage(masked)
            .setCancelable(false)
            .setNegativeButton("Other way") { _, _ -> callback(ERR_CANCELLED, null) }
            .setPositiveButton("Log in") { _, _ -> callback(0, issueToken()) }
            .show()
    }
}
