package com.landaRen.support.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.NinePatch
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.StateListDrawable
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Drawables from the SDK's images, each given as a file path or an asset path: plain images,
 * nine-patches stretched in their middle, half-circle buttons, and pressed-state selectors.
 */
object DrawableUtils {
    private const val NO_COLOR = 0x00000001

    private fun bitmap(context: Context, path: String): Bitmap {
        val file = File(path)
        val bitmap = if (file.isFile) BitmapFactory.decodeFile(path)
        else context.assets.open(path).use { BitmapFactory.decodeStream(it) }
        return bitmap ?: throw IllegalArgumentException("not an image: $path")
    }

    /** The image at sizePx square. */
    fun getDrawable(context: Context, path: String, sizePx: Int): Drawable =
        BitmapDrawable(context.resources, Bitmap.createScaledBitmap(bitmap(context, path), sizePx, sizePx, true))

    /** The image as a nine-patch: its corners keep their size, its middle row and column stretch. */
    fun createNinePatch(context: Context, path: String): Drawable {
        val bitmap = bitmap(context, path)
        val chunk = bitmap.ninePatchChunk?.takeIf { NinePatch.isNinePatchChunk(it) }
            ?: chunk(bitmap.width / 2, bitmap.width / 2 + 1, bitmap.height / 2, bitmap.height / 2 + 1)
        return NinePatchDrawable(context.resources, bitmap, chunk, Rect(), path)
    }

    /** The image scaled to requireHeight, its ends half circles of that height, its middle stretching across. */
    fun createHalfCircleNinePatch(context: Context, path: String, requireHeight: Float): Drawable {
        val source = bitmap(context, path)
        val height = requireHeight.toInt().coerceAtLeast(1)
        val width = (source.width * height / source.height.toFloat()).toInt().coerceAtLeast(height + 1)
        val bitmap = Bitmap.createScaledBitmap(source, width, height, true)
        val radius = height / 2
        return NinePatchDrawable(context.resources, bitmap, chunk(radius, width - radius, 0, height), Rect(), path)
    }

    /** normal, and pressed while pressed. */
    fun newSelector(normal: Drawable, pressed: Drawable): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), pressed)
        addState(intArrayOf(), normal)
    }

    fun newClickedDrawable(normal: Drawable, pressed: Drawable): Drawable = newSelector(normal, pressed)

    /** A nine-patch chunk with one stretchable span across (x0..x1) and one down (y0..y1). */
    private fun chunk(x0: Int, x1: Int, y0: Int, y1: Int): ByteArray {
        val buffer = ByteBuffer.allocate(32 + 4 * 4 + 9 * 4).order(ByteOrder.nativeOrder())
        buffer.put(1).put(2).put(2).put(9)
        buffer.putInt(0).putInt(0)
        repeat(4) { buffer.putInt(0) }
        buffer.putInt(0)
        buffer.putInt(x0).putInt(x1).putInt(y0).putInt(y1)
        repeat(9) { buffer.putInt(NO_COLOR) }
        return buffer.array()
    }
}
