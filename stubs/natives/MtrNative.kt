/*
 * Stand-in for the MTR native library, the Kotlin half (the C half, mtr.c, is libmtr.so and hands
 * each call here). Without raw sockets it sees no router on the way: a trace probes the host itself
 * (InetAddress.isReachable) and reports it as the one hop, which is the whole route for a loopback
 * host; a URL check times HTTP GETs of the URL on each address. Configs are taken and not used.
 */
package natives

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object MtrNative {
    private val nextId = AtomicInteger()
    private val stopped = ConcurrentHashMap.newKeySet<Int>()

    @JvmStatic
    fun enableDebugLogger(enable: Boolean) {
    }

    @JvmStatic
    fun setConfig(config: String) {
    }

    @JvmStatic
    fun requestTaskId() = nextId.incrementAndGet()

    @JvmStatic
    fun stop(id: Int) {
        stopped.add(id)
    }

    @JvmStatic
    fun doMTR(id: Int, host: String, intervalMs: Int, count: Int, timeoutMs: Double, abortCount: Int, maxTTL: Int): String {
        val result = JSONObject().put("task_id", id).put("host", host)
        val address = try {
            InetAddress.getByName(host)
        } catch (e: Exception) {
            return result.put("error", e.toString()).toString()
        }
        val hop = probe(id, intervalMs, count, abortCount) { if (address.isReachable(timeoutMs.toInt())) 0 else null }
        return result.put("hops", JSONArray().put(hop.put("ttl", 1).put("ip", address.hostAddress))).toString()
    }

    @JvmStatic
    fun checkUrlUsage(id: Int, url: String, destIP: String?, intervalMs: Int, count: Int, timeoutMs: Double, abortCount: Int, checkAll: Boolean): String {
        val result = JSONObject().put("task_id", id).put("url", url)
        val target = URL(url)
        val ips = try {
            if (!destIP.isNullOrEmpty()) listOf(destIP)
            else InetAddress.getAllByName(target.host).map { it.hostAddress!! }.let { if (checkAll) it else it.take(1) }
        } catch (e: Exception) {
            return result.put("error", e.toString()).toString()
        }
        val checks = JSONArray()
        for (ip in ips) {
            val check = probe(id, intervalMs, count, abortCount) {
                val connection = URL(target.protocol, ip, target.port, target.file).openConnection() as HttpURLConnection
                connection.setRequestProperty("Host", target.authority)
                connection.connectTimeout = timeoutMs.toInt()
                connection.readTimeout = timeoutMs.toInt()
                try {
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
            }
            checks.put(check.put("ip", ip))
        }
        return result.put("checks", checks).toString()
    }

    /**
     * Runs up to count probes intervalMs apart until the task is stopped or abortCount probes in a
     * row fail; a probe gives a code (0 for a plain answer) or null / throws for no answer.
     */
    private fun probe(id: Int, intervalMs: Int, count: Int, abortCount: Int, once: () -> Int?): JSONObject {
        var sent = 0
        var received = 0
        var failedInRow = 0
        var totalMs = 0.0
        val codes = JSONArray()
        while (sent < count && id !in stopped && (abortCount <= 0 || failedInRow < abortCount)) {
            if (sent > 0) Thread.sleep(intervalMs.toLong())
            sent++
            val start = System.nanoTime()
            val code = runCatching(once).getOrNull()
            if (code == null) {
                failedInRow++
                continue
            }
            failedInRow = 0
            received++
            totalMs += (System.nanoTime() - start) / 1e6
            if (code != 0) codes.put(code)
        }
        return JSONObject().put("sent", sent).put("received", received)
            .put("loss", if (sent == 0) 0.0 else (sent - received).toDouble() / sent)
            .put("avg_ms", if (received == 0) 0.0 else totalMs / received).put("codes", codes)
    }
}
