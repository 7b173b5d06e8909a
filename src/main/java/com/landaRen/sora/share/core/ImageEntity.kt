package com.landaren.sora.share.core

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * An image to share: a local file or a remote url. Resolving it may download, so it runs off the
 * main thread (FetchFileTask, MultiImagesTask).
 */
abstract class ImageEntity {

    /** The image as a local file, or null when it can't be had. */
    protected abstract fun getFile(context: Context): File?

    /**
     * The image as a file path, or null when it can't be had or is larger than maxFileSize (when
     * that is above 0). With forceDownload the file is copied into the SDK's share folder and the
     * answer is a content uri that each package in cookies may read.
     */
    fun getFileUrl(context: Context, forceDownload: Boolean, cookies: ArrayList<String>, maxFileSize: Long = 0L): String? {
        val file = getFile(context) ?: return null
        if (maxFileSize > 0 && file.length() > maxFileSize) {
            ShareLog.w(TAG, "image is larger than $maxFileSize bytes")
            return null
        }
        if (!forceDownload) return file.absolutePath
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val shared = if (file.parentFile == dir) file else file.copyTo(File(dir, file.name), true)
        val authority = Utils.getMetaDataString(context, "ShareFileProvider") ?: "${context.packageName}.fileProvider"
        val uri = FileProvider.getUriForFile(context, authority, shared)
        cookies.forEach { context.grantUriPermission(it, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        return uri.toString()
    }

    /** A small JPEG (at most 32 KB) of the image, for a web page card. */
    fun buildThumbData(context: Context): ByteArray? {
        val path = getFileUrl(context, false, ArrayList()) ?: return null
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        val height = (THUMB_SIZE * bitmap.height / bitmap.width.coerceAtLeast(1)).coerceAtLeast(1)
        return Utils.compressByQuality(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, height, true), 32 * 1000L, true)
    }

    companion object {
        private const val TAG = "ImageEntity"
        private const val THUMB_SIZE = 150

        @JvmStatic
        fun ofUrl(url: String): ImageEntity = UrlImage(url)

        @JvmStatic
        fun ofFile(path: String): ImageEntity = FileImage(path)
    }
}

/** An image on the web, downloaded into the cache once. */
class UrlImage(private val url: String) : ImageEntity() {

    fun getRemoteUrl(context: Context): String? = url

    override fun getFile(context: Context): File? {
        val name = url.substringBefore('?').substringAfterLast('/').ifEmpty { "image" }
        val file = File(File(context.cacheDir, "share_download").apply { mkdirs() }, "${url.hashCode().toUInt()}_$name")
        if (file.isFile) return file
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            try {
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                file.delete()
                throw e
            }
            return file
        } finally {
            connection.disconnect()
        }
    }
}

/** An image in a local file. */
class FileImage(private val path: String) : ImageEntity() {
    override fun getFile(context: Context): File? = File(path).takeIf { it.isFile }
}
