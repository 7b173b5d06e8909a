/*
 * Applies the cashier's custom typeface to a view tree. createTypeface loads it from
 * CashierConfig.fontPath and returns null when nothing is found. applyFont then walks the tree
 * recursively and sets the face on each text view it reaches. changeButtonStyle walks the same way
 * but only switches buttons to the default italic face.
 */
package com.landaren.sdk.payplatform.utils

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.landaren.sdk.payplatform.cashier.CashierConfig
import java.io.File
import java.io.IOException

internal object FontUtils {

    /**
     * 迭代设置字体
     */
    fun applyFont(root: View, initializedTypeface: Typeface) {
        try {
            // Groups are only descended into and never styled themselves. Button extends TextView,
            // so the Button branch must come before the TextView one. When buttonTextItalic is
            // false, a button falls through and gets the plain face.
            if (root is ViewGroup) {
                val viewGroup: ViewGroup = root
                for (i in 0 until viewGroup.childCount) {
                    applyFont(viewGroup.getChildAt(i), initializedTypeface)
                }
            } else if (root is Button && CashierConfig.buttonTextItalic) {
                root.typeface = Typeface.create(initializedTypeface, Typeface.ITALIC)
            } else if (root is TextView) {
                root.typeface = initializedTypeface
            }
        } catch (e: Exception) {
            // Each recursive call has its own catch, so a failure on one child is logged there and
            // its siblings are still visited.
            LasionLog.w("applyFont exception", e)
        }
    }

    /**
     * 迭代设置按钮字体样式
     */
    fun changeButtonStyle(root: View) {
        try {
            if (root is ViewGroup) {
                val viewGroup: ViewGroup = root
                for (i in 0 until viewGroup.childCount) {
                    changeButtonStyle(viewGroup.getChildAt(i))
                }
            } else if (root is Button) {
                root.typeface = Typeface.defaultFromStyle(Typeface.ITALIC)
            }
        } catch (e: Exception) {
            LasionLog.w("changeButtonStyle exception", e)
        }
    }

    /**
     * 创建字体样式
     */
    fun createTypeface(context: Context): Typeface? {
        val fontPath = CashierConfig.fontPath
        // A leading "/" selects a file on disk, for example "/sdcard/f.ttf". Anything else, such
        // as "fonts/f.ttf", is looked up in assets. A missing file or asset gives null.
        if (fontPath.startsWith("/")) {
            val fontFile = File(fontPath)
            if (fontFile.exists()) {
                return Typeface.createFromFile(fontPath)
            }
        } else {
            if (isAssetsExits(context, fontPath)) {
                return Typeface.createFromAsset(context.assets, fontPath)
            }
        }
        return null
    }

    /**
     * 文件是否存在于assets目录
     */
    private fun isAssetsExits(context: Context, file: String): Boolean {
        return try {
            // Opening and closing the stream is the existence test; an IOException means the asset
            // is absent.
            context.assets.open(file).close()
            true
        } catch (e: IOException) {
            LasionLog.w("isAssetsExits exception", e)
            false
        }
    }
}
