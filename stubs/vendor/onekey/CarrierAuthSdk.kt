/*
 * Stand-in for the carrier one-key login SDK (a sign-in service, not served): the SIM's number is
 * the one a test or the console sets (see vendor.PhoneAuthService); the login page the carrier
 * shows is a plain dialog with the masked number and "Log in" / "Other way".
 */
package vendor.onekey

import android.app.Activity
import android.app.AlertDialog
import vendor.PhoneAuthService

object CarrierAuthSdk : PhoneAuthService("carrier") {
    /** The console's way to set the SIM's number. */
    @JvmStatic
    fun setSimNumber(number: String) {
        phone = number
    }

    const val ERR_NO_SIM = 1023
    const val ERR_CANCELLED = 1011

    /** The masked number and carrier (code 0), or ERR_NO_SIM. */
    fun getPhoneInfo(callback: (code: Int, phone: String?, operator: String?) -> Unit) {
        val masked = masked()
        if (masked == null) callback(ERR_NO_SIM, null, null) else callback(0, masked, "CMCC")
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
