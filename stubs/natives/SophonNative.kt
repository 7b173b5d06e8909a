/*
 * Stand-in for the sophon native library, the Kotlin half (the C half, sophon.c, is libsophon.so
 * and hands each call here). A download list is a JSON array of {"id", "url", "path"}: each file is
 * fetched over HTTP to its path (relative paths under initEnv's appPath), an upload list sends each
 * file at its path to its url; one thread a group, files in order. Progress and results go to
 * SophonImpl's static callbacks, as the native library calls them through JNI.
 */
package natives

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object SophonNative {
    private var appPath = ""
    private var config = JSONObject()
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private val impl by lazy { Class.forName("com.landaren.sophon.SophonImpl") }

    @JvmStatic
    fun initEnv(appPath: String, port: Long, logLevel: Long) {
        // Only appPath is kept; port and logLevel have no effect in this stub.
        this.appPath = appPath
    }

    /** The config names where reports go: {"kibana_url": .., "log_upload_url": ..}. */
    @JvmStatic
    fun setConfig(config: String) {
        this.config = JSONObject(config)
    }

    @JvmStatic
    fun setDownloadList(list: String, groupId: String): String = start(list, groupId, upload = false)

    @JvmStatic
    fun setUploadList(list: String, groupId: String): String = start(list, groupId, upload = true)

    @JvmStatic
    fun cancel(groupId: String) {
        cancelled.add(groupId)
    }

    @JvmStatic
    fun reportToKibana(json: String) = report("kibana_url", json)

    @JvmStatic
    fun reportToLogUpload(json: String) = report("log_upload_url", json)

    private fun report(key: String, json: String) {
        val url = config.optString(key)
        if (url.isEmpty()) {
            Log.w("sophon", "no $key in the config, report dropped")
            return
        }
        val body = json.toByteArray()
        Thread {
            runCatching { send(url, "POST", body.inputStream(), body.size.toLong(), null) {} }
                .onFailure { Log.w("sophon", "report to $url failed: $it") }
        }.start()
    }

    private fun start(list: String, groupId: String, upload: Boolean): String {
        val tasks = JSONArray(list)
        cancelled.remove(groupId)
        Thread {
            var finished = 0
            for (i in 0 until tasks.length()) {
                val task = tasks.getJSONObject(i)
                val id = task.optString("id", "$i")
                val file = File(task.getString("path")).let { if (it.isAbsolute) it else File(appPath, it.path) }
                val state = try {
                    if (upload) uploadFile(groupId, id, task.getString("url"), file) else download(groupId, id, task.getString("url"), file)
                } catch (e: Exception) {
                    JSONObject().put("state", "failed").put("error", e.toString())
                }
                single(upload, groupId, id, state)
                if (state.getString("state") == "finished") finished++
                if (groupId in cancelled) break
            }
            val state = when {
                groupId in cancelled -> "cancelled"
                finished == tasks.length() -> "finished"
                else -> "failed"
            }
            val group = JSONObject().put("state", state).put("total", tasks.length()).put("finished", finished).toString()
            callback(if (upload) "onGroupUploadTaskCallback" else "onGroupTaskCallback", groupId, group)
        }.start()
        return groupId
    }

    private fun download(groupId: String, id: String, url: String, file: File): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (connection.responseCode != 200) return JSONObject().put("state", "failed").put("error", "http ${connection.responseCode}")
        file.parentFile?.mkdirs()
        val total = connection.contentLengthLong
        val done = file.outputStream().use { copy(connection.inputStream, it, groupId) { done -> progress(false, groupId, id, done, total) } }
        return end(groupId, done, total)
    }

    private fun uploadFile(groupId: String, id: String, url: String, file: File): JSONObject {
        val total = file.length()
        val done = file.inputStream().use { input -> send(url, "PUT", input, total, groupId) { progress(true, groupId, id, it, total) } }
        return end(groupId, done, total)
    }

    /** Sends a body, calling back with the bytes sent so far; returns the count, or throws on a failed answer. */
    private fun send(url: String, method: String, body: InputStream, length: Long, groupId: String?, onProgress: (Long) -> Unit): Long {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(length)
        val done = connection.outputStream.use { copy(body, it, groupId, onProgress) }
        if (connection.responseCode / 100 != 2) throw java.io.IOException("http ${connection.responseCode}")
        return done
    }

    private fun copy(input: InputStream, output: OutputStream, groupId: String?, onProgress: (Long) -> Unit): Long {
        val buffer = ByteArray(64 * 1024)
        var done = 0L
        while (groupId == null || groupId !in cancelled) {
            val n = input.read(buffer)
            if (n < 0) break
            output.write(buffer, 0, n)
            done += n
            onProgress(done)
        }
        return done
    }

    private fun end(groupId: String, done: Long, total: Long) = JSONObject()
        .put("state", if (groupId in cancelled) "cancelled" else "finished").put("done", done).put("total", total)

    private fun progress(upload: Boolean, groupId: String, id: String, done: Long, total: Long) =
        single(upload, groupId, id, JSONObject().put("state", "running").put("done", done).put("total", total))

    private fun single(upload: Boolean, groupId: String, id: String, state: JSONObject) =
        callback(if (upload) "onSingleUploadTaskCallback" else "onSingleTaskCallback", groupId, id, state.toString())

    private fun callback(name: String, vararg args: String) {
        impl.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(null, *args)
    }
}
