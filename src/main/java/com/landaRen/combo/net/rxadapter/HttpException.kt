package com.landaren.combo.net.rxadapter

/** An HTTP answer outside 2xx, as the rx adapters report it. */
class HttpException(private val code: Int, message: String) : RuntimeException("HTTP $code $message") {
    fun code(): Int = code
}
