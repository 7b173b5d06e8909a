package com.landaren.platform.utilities.permissions

/**
 * A request of the second permission flow; XPermissionUtils reads only the texts of its refusal dialog.
 */
class PermissionV2Request(val showInfo: PermissionV2ShowInfo)
