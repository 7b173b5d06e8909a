/*
 * Stand-in for the cloud-game host's SDK (not served by any registry; a host program, not
 * rebuilt). The app runs in the cloud only when a test or the console says so (runningInCloud,
 * setRunningInCloud); login answers a guest account; pay is billing and answers unpaid unless a
 * test sets paid.
 */
package vendor.cloudgame

import android.app.Activity
import android.app.Application
import org.json.JSONObject
import java.util.UUID

object CloudGameSdk {
    @JvmField
    var runningInCloud = false

    @JvmField
    var paid = false

    /** The console's switch: the app runs in the cloud host. */
    @JvmStatic
    fun setRunningInCloud(value: Boolean) {
        runningInCloud = value
    }

    private var app: Application? = null
    private var activity: Activity? = null
    private var started = false
    private var account: String? = null

    fun init(context: Application) {
        app = context
    }

    fun onActivityCreate(activity: Activity) {
        this.activity = activity
    }

    fun onActivityDestroy() {
        activity = null
    }

    fun start(activity: Activity, callback: (Int, String?) -> Unit) {
        if (app == null) return callback(-2, "not initialised")
        this.activity = activity
        started = true
        callback(0, null)
    }

    fun isCloud(): Boolean = started && runningInCloud

    fun requestDeviceInfo(callback: (String?, String?) -> Unit) {
        if (!isCloud()) return callback(null, "not running in the cloud")
        callback(JSONObject().put("device_id", UUID.nameUUIDFromBytes((app?.packageName ?: "").toByteArray())).toString(), null)
    }

    fun login(callback: (Int, String?) -> Unit) {
        if (!isCloud()) return callback(-1, "not running in the cloud")
        val id = account ?: UUID.randomUUID().toString().also { account = it }
        callback(0, JSONObject().put("open_id", id).put("guest", true).toString())
    }

    fun isLoggedIn(): Boolean = account != null

    fun pay(order: String, callback: (Int, String) -> Unit) {
        if (paid) callback(0, "paid") else callback(-3, "payment not completed")
    }

    fun exit() {
        started = false
        account = null
        activity = null
    }
}
