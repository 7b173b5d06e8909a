package com.torvinor.module.ua.korea

import com.torvinor.support.base.Icon

/** A group of the Korea permissions list: type 1 required, 0 optional. */
class KoreaPermissionGroup {
    var type: Int = -1
    var permissions: List<KoreaPermission>? = null
}

/** One access permission of the notice: its title, what it is used for and its icon (an https URL or empty). */
class KoreaPermission {
    var title: String? = null
    var desc: String? = null
    var icon: String? = null

    /** The SDK's own icon for a permission that comes without one. */
    fun iconPath(): String? = Icon.getIcon("sdk/img/korea_permission.png")
}
