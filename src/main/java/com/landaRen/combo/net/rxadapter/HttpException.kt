package com.landaren.combo.net.rxadapter

/** An HTTP answer outside 2xx, as the rx adapters report it. */
class HttpException(private val code: Int, private val msg: String) : RuntimeException("HTTP $code $msg") {
    fun code(): Int = code

    fun message(): String = msg
}
