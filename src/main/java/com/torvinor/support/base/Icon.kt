package com.torvinor.support.base

/**
 * The SDK's images ship in its assets under sdk/img/, so an image's path is its asset path (e.g.
 * "sdk/img/m_btn_secondary_default.png"), the form StretchableDrawableUtils names its
 * half-circle images by and DrawableUtils and the engine open.
 */
object Icon {
    fun getIcon(path: String): String = path
}
