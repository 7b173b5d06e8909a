/*
 * Tracks one pending runtime permission request for a FragmentActivity and maps its result to one
 * of three callback outcomes: granted, denied or request rejected. requestPermissions stores the
 * callback, permission list and request code before asking the activity.
 * onRequestPermissionsResult reads that stored state, so it has to run after a matching
 * requestPermissions call, and each new request overwrites the previous one.
 */
package com.landaren.platform.utilities.permissions.inner

import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.fragment.app.FragmentActivity
import com.landaren.platform.utilities.permissions.XPermissionUtils

class PermissionManager(private val activity: FragmentActivity) {
    /**
     * These fields are written by requestPermissions and read by onRequestPermissionsResult, and
     * requestCode stays null until the first request.
     */
    private var permissionCallback: IPermissionResultCallback? = null
    private var permissions: Array<String> = arrayOf()
    private var requestCode: Int? = null

    fun requestPermissions(
        permissions: Array<String>,
        callback: IPermissionResultCallback,
        requestCode: Int
    ) {
        this.permissionCallback = callback
        this.permissions = permissions
        this.requestCode = requestCode
        activity.requestPermissions(permissions, requestCode)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>?,
        grantResults: IntArray?
    ) {
        // With no stored request or a different code, the activity is finished and no callback
        // fires.
        if (this.requestCode == null || requestCode != this.requestCode) {
            activity.finish()
            return
        }

        // Without result arrays only the first requested permission decides the outcome, so
        // requestPermissions needs at least one permission.
        val vPermission = this.permissions[0]
        if (permissions.isNullOrEmpty() || grantResults == null || grantResults.isEmpty()) {
            if (XPermissionUtils.checkSelfPermission(activity, vPermission)) {
                permissionCallback?.onPermissionGranted()
            } else if (!XPermissionUtils.isRuntimePermission(activity)) {
                permissionCallback?.onPermissionDenied()
            } else {
                if (XPermissionUtils.shouldShowRequestPermissionRationale(
                        activity,
                        vPermission
                    )
                ) {
                    permissionCallback?.onPermissionDenied()
                } else {
                    permissionCallback?.onPermissionRejectRequest()
                }
            }
            return
        }

        // An all-granted result gives onPermissionGranted, and a non-runtime check gives
        // onPermissionDenied. Every other case is settled by the rationale check below.
        if (grantResults.all { it == PERMISSION_GRANTED }) {
            permissionCallback?.onPermissionGranted()
        } else if (!XPermissionUtils.isRuntimePermission(activity)) {
            permissionCallback?.onPermissionDenied()
        } else {
            // If grantResults is shorter than permissions, getOrNull counts the missing entries as
            // not granted. For example, permissions [A, B] with grantResults [GRANTED] checks the
            // rationale for B only. A refused permission that still shows a rationale gives
            // onPermissionDenied, and if there is none the outcome is onPermissionRejectRequest.
            if (permissions.indices.any {
                    grantResults.getOrNull(it) != PERMISSION_GRANTED &&
                        XPermissionUtils.shouldShowRequestPermissionRationale(activity, permissions[it])
                }) {
                permissionCallback?.onPermissionDenied()
            } else {
                permissionCallback?.onPermissionRejectRequest()
            }
        }
    }
}
