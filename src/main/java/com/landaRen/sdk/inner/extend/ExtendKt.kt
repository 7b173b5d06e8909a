/*
 * Adds Kotlin-style helpers to org.json's JSONArray: null and empty checks, plus index-based
 * iteration and search that read each element with get(i).
 */
@file:JvmName("ExtendKt")

package com.landaRen.sdk.inner.extend

import java.util.NoSuchElementException

import org.json.JSONArray
import org.json.JSONException

fun JSONArray?.isNullOrEmpty(): Boolean {
    if (this == null) return true
    return this.length() == 0
}

fun JSONArray.isEmpty(): Boolean {
    return this.length() == 0
}

@Throws(JSONException::class)
fun JSONArray.forEach(action: (Any) -> Unit) {
    var i = 0
    val len = length()
    while (i < len) {
        action(get(i))
        i++
    }
}

/**
 * Returns the first matching element, or null when none matches.
 */
fun JSONArray.firstOrNull(predicate: (Any) -> Boolean): Any? {
    var i = 0
    val len = length()
    while (i < len) {
        val element = get(i)
        if (predicate(element)) return element
        i++
    }
    return null
}

@Throws(JSONException::class)
fun JSONArray.first(predicate: (Any) -> Boolean): Any {
    var i = 0
    val len = length()
    while (i < len) {
        val element = get(i)
        if (predicate(element)) return element
        i++
    }
    // Also thrown when the array has elements but none matches, despite the message.
    throw NoSuchElementException("List is empty.")
}
