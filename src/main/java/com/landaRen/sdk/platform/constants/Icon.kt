package com.landaRen.sdk.platform.constants

/** The platform's images: the same files as the SDK's (com.torvinor.support.base.Icon). */
object Icon {
    fun getIconPath(path: String): String = com.torvinor.support.base.Icon.getIcon(path)
}
