package com.landaren.platform.utilities.permissions

/**
 * The outcome of XPermissionUtils.requestPermission: granted, or not (refused, cancelled or no activity).
 */
interface IRequestPermissionResultCallback {
    fun onSuccess()

    fun onFailure()
}
