package com.landaren.platform.utilities

import android.net.Uri
import android.webkit.CookieManager

object URLUtils {
    /** The url with key=value added to its query (replacing a value already there). */
    fun addURLQuery(url: String, key: String, value: String): String {
        val uri = Uri.parse(url)
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.filter { it != key }.forEach { name ->
            uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
        return builder.appendQueryParameter(key, value).build().toString()
    }

    /** Sets each cookie for the second-level domain of url's host (".example.com" for a.b.example.com). */
    fun setCookieOnSecondDomain(cookies: Map<String, String>, url: String) {
        val host = Uri.parse(url).host ?: return
        val domain = host.split(".").takeLast(2).joinToString(".")
        val manager = CookieManager.getInstance()
        cookies.forEach { (key, value) -> manager.setCookie(url, "$key=$value; domain=.$domain; path=/") }
        manager.flush()
    }
}
