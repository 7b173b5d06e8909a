package com.torvinor.support.localhttp

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection

/**
 * The local server web pages fetch the game's local files from: GET /<path> answers the file under
 * the app's files/webview folder, on 127.0.0.1 at a free port (listeningPort once started).
 */
class WiMoTransferServer(context: Context) : NanoHTTPD("127.0.0.1", 0) {
    private val root = File(context.filesDir, "webview").canonicalFile

    override fun serve(session: IHTTPSession): Response {
        if (session.method != Method.GET) return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "GET only")
        val file = File(root, session.uri.trimStart('/')).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found: ${session.uri}")
        }
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        return newFixedLengthResponse(Response.Status.OK, type, FileInputStream(file), file.length())
            .apply { addHeader("Access-Control-Allow-Origin", "*") }
    }
}
