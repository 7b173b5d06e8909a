/*
 * Stand-in for the telemetry native library, the Kotlin half (the C half, telemetry.c, is
 * libtelemetry.so and hands each call here). Configs are YAML "key: value" lines; a started
 * service posts each report at once (no batching, priority and flush aside) to the "url" that its
 * service config or setConfig names, through the SDK's Java URL fetcher, as the native library does.
 */
package natives

import android.util.Log
import com.landaren.telemetry.TelemetryUrlFetcherImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicLong

object TelemetryNative {
    private val config = ConcurrentHashMap<String, String>()
    private val services = ConcurrentHashMap<String, Map<String, String>>()
    private val nextFetch = AtomicLong()
    private val pending = ConcurrentHashMap<Long, String>()

    /** Each finished post as "<service> <type> <code> <response>". */
    val completed = LinkedBlockingQueue<String>()

    @JvmStatic
    fun initEnv(logLevel: Long, logDest: Long) {
    }

    @JvmStatic
    fun setConfig(yaml: String) {
        config.putAll(parse(yaml))
    }

    @JvmStatic
    fun startService(name: String, yaml: String) {
        services[name] = config + parse(yaml)
    }

    @JvmStatic
    fun stopService(name: String) {
        services.remove(name)
    }

    @JvmStatic
    fun report(service: String, type: String, json: String) {
        val url = services[service]?.get("url")
        if (url == null) {
            Log.w("telemetry", "$service is not started or has no url, report dropped")
            return
        }
        val ptr = nextFetch.incrementAndGet()
        pending[ptr] = "$service $type"
        val fetcher = TelemetryUrlFetcherImpl.create()
        fetcher.init(ptr)
        fetcher.fetchResponse(url, json.toByteArray(), "POST", hashMapOf("X-Report-Type" to type))
    }

    @JvmStatic
    fun onURLFetchComplete(ptr: Long, response: String, code: Int) {
        val request = pending.remove(ptr) ?: return
        Log.i("telemetry", "$request answered $code $response")
        completed.add("$request $code $response")
    }

    private fun parse(yaml: String) = yaml.lines().mapNotNull { line ->
        line.split(":", limit = 2).takeIf { it.size == 2 && !line.trimStart().startsWith("#") }
            ?.let { it[0].trim() to it[1].trim().trim('"') }
    }.toMap()
}
