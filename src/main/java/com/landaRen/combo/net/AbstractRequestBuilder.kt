package com.landaren.combo.net

import java.io.IOException

/**
 * Builds a request of type R with a body of type RB converted from a value of type B.
 */
abstract class AbstractRequestBuilder<B, RB, R> {
    abstract fun query(key: String, value: String): AbstractRequestBuilder<B, RB, R>

    abstract fun queries(vararg pairs: Pair<String, String>): AbstractRequestBuilder<B, RB, R>

    abstract fun sortQueries(vararg pairs: Pair<String, String>): AbstractRequestBuilder<B, RB, R>

    abstract fun header(key: String, value: String): AbstractRequestBuilder<B, RB, R>

    abstract fun addHeader(key: String, value: String): AbstractRequestBuilder<B, RB, R>

    abstract fun post(body: B): AbstractRequestBuilder<B, RB, R>

    @Throws(IOException::class)
    abstract fun convert(value: B): RB

    abstract fun request(): R
}
