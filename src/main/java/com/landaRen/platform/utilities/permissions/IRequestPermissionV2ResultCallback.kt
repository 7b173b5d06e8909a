package com.landaren.platform.utilities.permissions

/**
 * The outcome of an XPermissionV2Utils request: failure (nothing asked), granted, denied, or
 * rejected for good ("don't ask again", and settings left without the grant).
 */
interface IRequestPermissionV2ResultCallback {
    fun onFailure()

    fun onPermissionDenied()

    fun onPermissionGranted()

    fun onPermissionRejectRequest()
}
