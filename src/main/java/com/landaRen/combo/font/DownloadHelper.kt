package com.landaren.combo.font

import android.os.Handler
import android.os.Looper
import com.landaRen.support.http.OkhttpHelper
import com.torvinor.support.base.getMd5
import okhttp3.Call
import okhttp3.Request
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Downloads a file to its path: the body goes to a temporary file beside it, which replaces the
 * path only when its MD5 is the one expected (when one is given). The callback runs on the main
 * thread.
 */
class DownloadHelper private constructor() {
    interface DownloadCallback {
        fun onSuccess(path: String)

        fun onFailure(msg: String)
    }

    private val running = CopyOnWriteArrayList<Call>()
    private val main = Handler(Looper.getMainLooper())

    fun start(url: String, destPath: String, md5: String, callback: DownloadCallback) {
        val call = OkhttpHelper.client().newCall(Request.Builder().url(url).build())
        running.add(call)
        Thread {
            val dest = File(destPath)
            val temp = File("$destPath.download")
            val error = try {
                dest.parentFile?.mkdirs()
                call.execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("http ${response.code}")
                    temp.outputStream().use { out -> response.body!!.byteStream().copyTo(out) }
                }
                val got = temp.getMd5()
                if (md5.isNotEmpty() && !got.equals(md5, ignoreCase = true)) throw IllegalStateException("md5 mismatch: $got")
                if (!temp.renameTo(dest)) throw IllegalStateException("cannot move to $destPath")
                null
            } catch (e: Exception) {
                temp.delete()
                e.message ?: e.toString()
            } finally {
                running.remove(call)
            }
            main.post { if (error == null) callback.onSuccess(destPath) else callback.onFailure(error) }
        }.start()
    }

    fun clean(path: String) {
        File(path).delete()
    }

    /** Stops the running downloads, then runs done. */
    fun clearFont(done: () -> Unit) {
        running.forEach { it.cancel() }
        running.clear()
        done()
    }

    companion object {
        @get:JvmName("instanceValue")
        val instance = DownloadHelper()

        @JvmStatic
        fun getInstance(): DownloadHelper = instance
    }
}
