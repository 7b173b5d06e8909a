package com.torvinor.support.base

import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import java.io.File

/**
 * The SDK's images, shipped in assets (e.g. "sdk/img/m_btn_secondary_default.png"). getIcon
 * copies one into the app's files once and gives its file path, which the engine and
 * DrawableUtils can open; an image the SDK lacks keeps its asset path.
 */
object Icon {
    fun getIcon(path: String): String {
        val context = ComboApplication.getContext()
        val file = File(context.filesDir, path)
        if (file.isFile) return file.absolutePath
        return try {
            file.parentFile?.mkdirs()
            val part = File(file.path + ".part")
            context.assets.open(path).use { input -> part.outputStream().use { input.copyTo(it) } }
            part.renameTo(file)
            file.absolutePath
        } catch (e: Exception) {
            ComboLog.w("no image $path", e)
            path
        }
    }
}
