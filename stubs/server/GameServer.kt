/*
 * Stand-in for the game's servers (they can't be had here): one small HTTP server on 127.0.0.1
 * with a free port. Each route computes its answer from the request; every request is printed
 * (queued for the host) as "server <method> <path> <body>". The SDK finds it through the setting
 * ConfigCenter reads (system property combo.server).
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

object GameServer {
    class Request(val method: String, val path: String, val query: String, val headers: Map<String, String>, val body: ByteArray) {
        val text get() = String(body)
    }

    class Response(val status: Int, val body: ByteArray, val contentType: String = "application/json", headers: Map<String, String> = emptyMap()) {
        val headers = LinkedHashMap(headers)

        constructor(status: Int, body: String, contentType: String = "application/json", headers: Map<String, String> = emptyMap()) :
            this(status, body.toByteArray(), contentType, headers)
    }

    /** The requests served so far, as printed lines. */
    val requests = ConcurrentLinkedQueue<String>()

    private val routes = LinkedHashMap<String, (Request) -> Response>()
    private var server: HttpServer? = null

    /** Adds a route for every path that starts with prefix; the longest matching prefix answers. */
    fun route(prefix: String, handler: (Request) -> Response) {
        routes[prefix] = handler
    }

    /** Starts the server once, sets the SDK's setting to it and returns its base URL. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            it.createContext("/") { exchange -> serve(exchange) }
            it.executor = Executors.newCachedThreadPool()
            it.start()
            server = it
            Routes.registerAll()
        }
        val base = "http://127.0.0.1:${running.address.port}"
        System.setProperty("combo.server", base)
        return base
    }

    private fun serve(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val uri = exchange.requestURI
        val request = Request(exchange.requestMethod, uri.path, uri.rawQuery ?: "",
            exchange.requestHeaders.mapValues { it.value.firstOrNull() ?: "" }.mapKeys { it.key.lowercase() }, body)
        val shown = if (body.any { it in 0..8 }) "(${body.size} bytes)" else request.text
        requests.add("server ${request.method} ${uri.path}${uri.rawQuery?.let { "?$it" } ?: ""} $shown")
        val handler = routes.entries.filter { uri.path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
        val response = try {
            handler?.invoke(request) ?: Response(404, """{"retcode":-1,"message":"no route ${uri.path}"}""")
        } catch (e: Exception) {
            Response(500, """{"retcode":-1,"message":"${e.message}"}""")
        }
        exchange.responseHeaders.add("Content-Type", response.contentType)
        response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        exchange.responseBody.use { it.write(response.body) }
    }
}
