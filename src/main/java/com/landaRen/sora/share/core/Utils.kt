package com.landaren.sora.share.core

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream

object Utils {

    /** The application's meta-data value for key as text, or null. */
    @JvmStatic
    fun getMetaDataString(context: Context, key: String): String? {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.get(key)?.toString()
    }

    /** The app's launcher icon drawn into a bitmap. */
    @JvmStatic
    fun getAppIcon(context: Context): Bitmap {
        val drawable = context.packageManager.getApplicationIcon(context.applicationInfo)
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(ICON_SIZE), drawable.intrinsicHeight.coerceAtLeast(ICON_SIZE),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /** JPEG bytes of bitmap, lowering the quality until they fit in maxBytes (or reach 10). */
    @JvmStatic
    fun compressByQuality(bitmap: Bitmap, maxBytes: Long, recycle: Boolean): ByteArray {
        val output = ByteArrayOutputStream()
        var quality = 100
        do {
            output.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
            quality -= 10
        } while (output.size() > maxBytes && quality > 0)
        if (recycle) bitmap.recycle()
        return output.toByteArray()
    }

    private const val ICON_SIZE = 96
}
