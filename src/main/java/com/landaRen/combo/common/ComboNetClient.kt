/*
 * Builds one request per instance. requestUrl or requestWithUrlId sets the target, the two config
 * lambdas adjust the request builder and a copy of the shared client, and enqueue sends the
 * request. enqueue reads the callback's type argument by reflection and parses the body as a
 * BaseResponse of that type. It then posts success or failure to the main looper. Build errors,
 * network errors, non-2xx statuses, unparseable bodies and non-zero retcodes all end in onFailure.
 */
package com.landaren.combo.common

import android.os.Handler
import android.os.Looper
import com.google.gson.reflect.TypeToken
import com.landaRen.support.http.OkhttpHelper
import com.landaRen.support.utils.GsonUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Requests to the game's servers by url id or url, on the SDK's OkHttpClient. The answer is read as
 * a BaseResponse whose data has the callback's type argument, and handed to the callback on the
 * main thread.
 */
class ComboNetClient private constructor() {
    private var url: String = ""
    /**
     * Both configs default to doing nothing, and their return values are ignored.
     */
    private var clientConfig: (OkHttpClient.Builder) -> Any? = {}
    private var requestConfig: (OkHttpRequestBuilder) -> Any? = {}

    /**
     * The url id is resolved now, against whichever config is current at this call.
     */
    fun requestWithUrlId(id: String) = requestUrl(ConfigCenter.currentConfig().url(id))

    fun requestUrl(url: String): ComboNetClient {
        this.url = url
        return this
    }

    fun withClientConfig(config: (OkHttpClient.Builder) -> Any?): ComboNetClient {
        clientConfig = config
        return this
    }

    fun withRequestConfig(config: (OkHttpRequestBuilder) -> Any?): ComboNetClient {
        requestConfig = config
        return this
    }

    fun <T> enqueue(callback: ComboResponseCallback<T>) {
        val builder = OkHttpRequestBuilder(url)
        // The auto-test header is set before requestConfig runs, so a caller's config can still
        // change it.
        if (uiAutoTest) builder.header("x-rpc-auto_test", "true")
        requestConfig(builder)
        val request = try {
            // An error the builder recorded while being configured surfaces here, so the request
            // is never sent.
            builder.throwable?.let { throw it }
            builder.request()
        } catch (e: Throwable) {
            // Build failures also reach the callback on the main thread, like every other outcome.
            main.post { callback.onFailure(-1, e) }
            return
        }
        // Each request gets its own copy of the shared client, so clientConfig changes stay out of
        // other requests.
        val client = OkhttpHelper.client().newBuilder().apply { clientConfig(this) }.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback.onFailure(-1, e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val answer = try {
                    // use closes the response after reading, and a missing body reads as an empty
                    // string.
                    val body = response.use { it.body?.string() ?: "" }
                    // A non-2xx status reports its HTTP code to onFailure, for example 404,
                    // instead of -1.
                    if (!response.isSuccessful) throw HttpStatusException(response.code, body)
                    // The data type is the type argument found in the callback's class hierarchy.
                    val type = TypeToken.getParameterized(BaseResponse::class.java, dataType(callback)).type
                    // An empty body makes Gson return null, which is turned into a failure.
                    GsonUtils.gson.fromJson<BaseResponse<T>>(body, type)
                        ?: throw IOException("empty answer")
                } catch (e: Exception) {
                    // Parse errors and other exceptions report -1.
                    main.post { callback.onFailure((e as? HttpStatusException)?.code ?: -1, e) }
                    return
                }
                main.post {
                    // A 200 answer with a non-zero retcode, say 5, fails with that code and the
                    // server's message.
                    if (answer.isSuccess) callback.onSuccess(answer.data)
                    else callback.onFailure(answer.retCode, IOException(answer.message()))
                }
            }
        })
    }

    private class HttpStatusException(val code: Int, body: String) : IOException("http $code: $body")

    companion object {
        private val main = Handler(Looper.getMainLooper())
        /**
         * Shared by all instances and read at enqueue time, not when an instance is created.
         */
        private var uiAutoTest = false

        /**
         * default and default_ each return a fresh instance; no instance is shared.
         */
        @JvmName("defaultInstance")
        fun default(): ComboNetClient = ComboNetClient()

        fun default_(): ComboNetClient = ComboNetClient()

        /** Marks every later request as sent by a UI auto test. */
        fun switchUiAutoTest(enable: Boolean) {
            uiAutoTest = enable
        }

        /** The type argument the callback's class gives ComboResponseCallback. */
        private fun dataType(callback: ComboResponseCallback<*>): Type {
            // Walks up the superclasses until one is ComboResponseCallback with type arguments.
            // For class A : B(), with B : ComboResponseCallback<String>(), the second step finds
            // String.
            var type: Type? = callback.javaClass.genericSuperclass
            var cls: Class<*>? = callback.javaClass
            while (cls != null && !(type is ParameterizedType && type.rawType == ComboResponseCallback::class.java)) {
                cls = cls.superclass
                type = cls?.genericSuperclass
            }
            // When nothing matches, the data type falls back to Any, so Gson builds its generic
            // map or list form.
            return (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
        }
    }
}
