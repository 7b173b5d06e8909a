package com.torvinor.support.basewebview

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.io.File

/**
 * A page's file input: onShowFileChooser opens WebViewFileChooserActivity, which hands the chosen
 * files back through receivedFileValue. The page gets exactly one answer per request.
 */
open class WebViewChromeClient : WebChromeClient() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var fileChooserParams: FileChooserParams? = null
    private var cameraPhotoUri: Uri? = null
    private var webView: WebView? = null

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams?): Boolean {
        // A request still open gets its empty answer before the new one starts.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        this.fileChooserParams = fileChooserParams
        this.webView = webView
        cameraPhotoUri = null
        val extras = Bundle().apply { putBinder("chromeClient", ObjectWrapperForBinder(this@WebViewChromeClient)) }
        webView.context.startActivity(Intent(webView.context, WebViewFileChooserActivity::class.java).putExtras(extras)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    fun getFileChooserParams(): FileChooserParams? = fileChooserParams

    fun setCameraPhotoUri(uri: Uri) {
        cameraPhotoUri = uri
    }

    /**
     * The chooser's result: the picked documents or photos (several in clipData), or the camera's
     * photo, which comes back in no intent. Later calls for the same request do nothing.
     */
    fun receivedFileValue(intent: Intent?, ok: Boolean, pickerUsed: Boolean) {
        val callback = filePathCallback ?: return
        filePathCallback = null
        if (!ok) {
            callback.onReceiveValue(null)
            return
        }
        val uris = ArrayList<Uri>()
        intent?.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i).uri?.let { uris.add(it) } }
        if (uris.isEmpty()) intent?.data?.let { uris.add(it) }
        if (uris.isEmpty()) cameraPhotoUri?.let { uris.add(it) }
        callback.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    /** Android 10: the camera writes straight into a new media store image. */
    fun createImageUri(): Uri? {
        val context = webView?.context ?: return null
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        }
        return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    /** A new file for the camera's photo, in the cache folder the file provider shares (res/xml/webview_file_paths.xml). */
    @Throws(java.io.IOException::class)
    fun createImageFile(): File {
        val context = webView?.context ?: throw java.io.IOException("no web view")
        val dir = File(context.cacheDir, "webview_images").apply { mkdirs() }
        return File.createTempFile("IMG_${System.currentTimeMillis()}", ".jpg", dir)
    }
}
