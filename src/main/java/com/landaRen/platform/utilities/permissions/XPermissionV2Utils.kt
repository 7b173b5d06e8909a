package com.landaren.platform.utilities.permissions

import android.app.Activity
import android.content.Intent
import com.landaren.platform.utilities.permissions.inner.PermissionActivity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Permission requests with a description shown above the system prompt (the V2 layout). Each
 * request runs in its own transparent PermissionActivity, which receives the system result itself.
 */
object XPermissionV2Utils {
    private const val REQUEST_KEY_PREFIX = "permission_request_desc_"
    private const val REJECT_KEY_PREFIX = "permission_reject_desc_"
    private val nextCode = AtomicInteger(3000)
    private val requests = ConcurrentHashMap<Int, PermissionV2Request>()

    /** The language key of a permission's description, e.g. permission_request_desc_camera. */
    fun getPermissionRequestDescriptionKey(permission: String): String = REQUEST_KEY_PREFIX + keyOf(arrayOf(permission))

    fun getPermissionRejectDescriptionKey(permission: String): String = REJECT_KEY_PREFIX + keyOf(arrayOf(permission))

    fun getMultiPermissionRequestDescriptionKey(permissions: Array<String>): String = REQUEST_KEY_PREFIX + keyOf(permissions)

    fun getMultiPermissionRejectDescriptionKey(permissions: Array<String>): String = REJECT_KEY_PREFIX + keyOf(permissions)

    private fun keyOf(permissions: Array<String>) = permissions.joinToString("_") { it.substringAfterLast('.').lowercase() }

    fun checkOrRequestPermission(
        activity: Activity, permission: String, showInfo: PermissionV2ShowInfo, callback: IRequestPermissionV2ResultCallback
    ): Boolean = checkOrRequestPermissions(activity, showInfo, arrayOf(permission), callback)

    /**
     * true: every permission is held already and no callback follows. false: the request is on its
     * way and exactly one callback comes later.
     */
    fun checkOrRequestPermissions(
        activity: Activity, showInfo: PermissionV2ShowInfo, permissions: Array<String>, callback: IRequestPermissionV2ResultCallback
    ): Boolean {
        if (permissions.all { XPermissionUtils.checkPermission(activity, it) }) {
            return true
        }
        val code = nextCode.getAndIncrement()
        requests[code] = PermissionV2Request(permissions, showInfo, callback)
        activity.startActivity(Intent(activity, PermissionActivity::class.java).putExtra(PermissionActivity.EXTRA_CODE, code))
        return false
    }

    internal fun pending(code: Int): PermissionV2Request? = requests[code]

    /** Ends the request: its callback, if still pending, is handed out once. */
    internal fun finish(code: Int): IRequestPermissionV2ResultCallback? = requests.remove(code)?.callback
}
