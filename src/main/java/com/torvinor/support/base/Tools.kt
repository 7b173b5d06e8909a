package com.torvinor.support.base

object Tools {
    private val escape = Regex("\\\\u([0-9a-fA-F]{4})")

    /** Turns each \uXXXX escape of the text into its character (the JSON escape form of ko.json's texts). */
    @JvmStatic
    fun unicodeToCn(text: String): String = escape.replace(text) { it.groupValues[1].toInt(16).toChar().toString() }
}
