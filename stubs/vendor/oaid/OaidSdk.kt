/*
 * Stand-in for the device makers' OAID service SDK (not served by any registry): it checks that
 * it was given a PEM certificate and answers, on its own thread, a stable advertising id of this
 * device and app.
 */
package vendor.oaid

import android.content.Context
import android.provider.Settings
import java.util.UUID
import kotlin.concurrent.thread

object OaidSdk {
    const val VERSION = "1.0.0-standin"

    fun requestOaid(context: Context, cert: String, callback: (oaid: String?, error: String?) -> Unit) {
        thread(name = "oaid-service", isDaemon = true) {
            if (!cert.contains("-----BEGIN CERTIFICATE-----") || !cert.contains("-----END CERTIFICATE-----")) {
                callback(null, "cert_invalid")
                return@thread
            }
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            callback(UUID.nameUUIDFromBytes("$androidId/${context.packageName}".toByteArray()).toString(), null)
        }
    }
}
