package com.landaren.combo.net.rxadapter

/** A request the server answered with an HTTP error status. */
class HttpException(private val code: Int, private val msg: String) : RuntimeException("HTTP $code $msg") {
    fun code(): Int = code

    fun message(): String = msg
}
