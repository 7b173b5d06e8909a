/*
 * Builds an OkHttp Request step by step. Query methods add parameters to an HttpUrl builder parsed
 * from the constructor's url, while header, get, put and post change a shared Request.Builder, and
 * request() joins the two. Bodies for put and post go through convert, which passes a RequestBody
 * through as is, uses a converter registered in NetClient.typeConverter for the value's class, or
 * else serialises the value to JSON. Conversion failures in put and post are not thrown but stored
 * in throwable. Every method and both throwable accessors first ask the static m__m director
 * whether their own index is redirected, and if so return the dispatched result instead of running
 * their body.
 */
package com.landaren.combo.net.okhttp

import com.landaren.combo.net.AbstractRequestBuilder
import com.landaren.combo.net.IConverter
import com.landaren.combo.net.NetClient
import com.landaren.combo.net.exception.HttpParseException
import com.landaren.combo.net.exception.RequestConvertException
import com.landaren.combo.utils.JSONHelper
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class OkHttpRequestBuilder(val url: String) :
    AbstractRequestBuilder<Any, RequestBody, Request>() {

    private val requestBuilder = Request.Builder()
    /**
     * Null when url does not parse, in which case query parameters are silently dropped and
     * request() throws HttpParseException.
     */
    private val httpUrlBuilder = url.toHttpUrlOrNull()?.newBuilder()
    /**
     * Holds the last body conversion failure from put or post; a later successful call does not
     * clear it.
     */
    internal var throwable: Throwable? = null
        get() {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
                // Each member has a fixed index that it asks the director about: 0 for this
                // getter, 1 for the setter, then 2 to 13 for the methods below.
                return runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as Throwable?
            }
            return field
        }
        set(value) {
            val runtimeDirector = m__m
            if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
                runtimeDirector.invocationDispatch(1, this, value)
                return
            }
            field = value
        }

    companion object {
        /**
         * Static, so one director is shared by all instances; while it is null, every member runs
         * its own code.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun query(key: String, value: String): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            return runtimeDirector.invocationDispatch(2, this, key, value) as OkHttpRequestBuilder
        }

        httpUrlBuilder?.addQueryParameter(key, value)
        return this
    }

    override fun queries(vararg pairs: Pair<String, String>): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            return runtimeDirector.invocationDispatch(3, this, pairs) as OkHttpRequestBuilder
        }

        pairs.forEach {
            httpUrlBuilder?.addQueryParameter(it.first, it.second)
        }
        return this
    }

    override fun header(key: String, value: String): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            return runtimeDirector.invocationDispatch(4, this, key, value) as OkHttpRequestBuilder
        }

        // header replaces any existing values for the name, while addHeader below appends another
        // value.
        requestBuilder.header(key, value)
        return this
    }

    override fun addHeader(key: String, value: String): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            return runtimeDirector.invocationDispatch(5, this, key, value) as OkHttpRequestBuilder
        }

        requestBuilder.addHeader(key, value)
        return this
    }

    fun headers(vararg pairs: Pair<String, String?>): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            return runtimeDirector.invocationDispatch(6, this, pairs) as OkHttpRequestBuilder
        }

        pairs.forEach {
            // A null value becomes an empty string, so the header is set with an empty value
            // rather than removed.
            requestBuilder.header(it.first, it.second ?: "")
        }
        return this
    }

    fun removeHeader(key: String): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            return runtimeDirector.invocationDispatch(7, this, key) as OkHttpRequestBuilder
        }

        requestBuilder.removeHeader(key)
        return this
    }

    fun get(): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            return runtimeDirector.invocationDispatch(8, this, *ArrayHelper.EMPTY) as OkHttpRequestBuilder
        }

        requestBuilder.get()
        return this
    }

    fun put(body: Any): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            return runtimeDirector.invocationDispatch(9, this, body) as OkHttpRequestBuilder
        }

        // If convert throws, no method is set, and the builder keeps whatever it had before, which
        // is GET for a fresh OkHttp Request.Builder.
        try {
            requestBuilder.put(
                convert(body)
            )
        } catch (e: Exception) {
            throwable = e
        }
        return this
    }

    override fun post(body: Any): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
            return runtimeDirector.invocationDispatch(10, this, body) as OkHttpRequestBuilder
        }

        try {
            requestBuilder.post(
                convert(body)
            )
        } catch (e: Exception) {
            throwable = e
        }

        return this
    }

    @Throws(IOException::class)
    override fun convert(value: Any): RequestBody {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(11)) {
            return runtimeDirector.invocationDispatch(11, this, value) as RequestBody
        }

        // A RequestBody is used unchanged, so its own media type is kept.
        if (value is RequestBody) return value
        // Without a registered converter the value is sent as a JSON body
        val converter = NetClient.typeConverter[value::class.java] as IConverter.RequestBodyConverter<*>?
            ?: return JSONHelper.toJSONString(value)
                .toRequestBody("application/json; charset=UTF-8".toMediaType())

        // A converter that returns null gives RequestConvertException, which put and post record
        // in throwable.
        return converter.convert(value) as RequestBody?
            ?: throw RequestConvertException("convert failed: result is null")
    }

    override fun request(): Request {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(12)) {
            return runtimeDirector.invocationDispatch(12, this, *ArrayHelper.EMPTY) as Request
        }

        // Query parameters only reach the request here, so all query calls must come before
        // request(); each call builds again from the same two builders.
        val builderUrl = httpUrlBuilder?.build() ?: throw HttpParseException("url parse error: $url")
        return requestBuilder.url(builderUrl).build()
    }

    override fun sortQueries(vararg pairs: Pair<String, String>): OkHttpRequestBuilder {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(13)) {
            return runtimeDirector.invocationDispatch(13, this, pairs) as OkHttpRequestBuilder
        }

        // Compares keys only, with case-sensitive String.compareTo; values play no part.
        val sortQueriesFunction: (Pair<String, String>, Pair<String, String>) -> Int = { a, b ->
            a.first.compareTo(b.first)
        }
        // Sorts the vararg array in place and stably, so equal keys keep their given order;
        // ("b","1"),("a","2") is added as a=2 and then b=1.
        pairs.sortWith(Comparator(sortQueriesFunction))

        return queries(*pairs)
    }
}
