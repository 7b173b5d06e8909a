/*
 * Builds a stretchable drawable from an image path, using a half-circle nine-patch when the
 * image's key is listed in UIConfigCenter.halfCircleImages.
 */
package com.torvinor.support.base.utils

import android.content.Context
import android.graphics.drawable.Drawable

import com.torvinor.support.base.UIConfigCenter
import com.landaRen.support.utils.DrawableUtils

object StretchableDrawableUtils {
    fun createNinePatch(context: Context, imagePath: String, requireHeight: Int): Drawable {
        // Every sdk/img/ and .png is removed, so sdk/img/btn.png gives the key btn; requireHeight
        // is only used in the half-circle branch.
        val keyName = imagePath
            .replace("sdk/img/", "")
            .replace(".png", "")
        return if (UIConfigCenter.halfCircleImages.contains(keyName)) {
            DrawableUtils.createHalfCircleNinePatch(context, imagePath, requireHeight.toFloat())
        } else {
            DrawableUtils.createNinePatch(context, imagePath)
        }
    }
}
