package com.torvinor.framework.module.launch

/**
 * The part of the window no cutout covers: its left and bottom offsets and size, then the whole
 * window's size, in pixels.
 */
data class SafeArea(
    val left: Int,
    val bottom: Int,
    val width: Int,
    val height: Int,
    val fullWidth: Int,
    val fullHeight: Int
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "left" to left, "bottom" to bottom, "width" to width, "height" to height,
        "fullWidth" to fullWidth, "fullHeight" to fullHeight
    )
}
