/*
 * Converts between objects and JSON with Gson and swallows failures, so serialising returns an
 * empty string and parsing returns null or a partial list instead of throwing. toJSONString and
 * fromJSON share one lazily created Gson, while toMaps and toList build a fresh one on each call.
 */
package com.landaren.platform.utilities

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.landaRen.support.utils.GsonTypeToken

internal object JsonHelper {
    private val gson: Gson by lazy { Gson() }

    fun toJSONString(any: Any?): String {
        any ?: return ""
        try {
            return gson.toJson(any)
        } catch (e: Exception) {
        }
        return ""
    }

    fun <T> fromJSON(jsonString: String?, clazz: Class<T>): T? {
        try {
            return gson.fromJson(jsonString, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun <T> toMaps(jsonString: String?): Map<String, T>? {
        return try {
            val gson = Gson()
            gson.fromJson<Map<String, T>>(
                jsonString, GsonTypeToken().type
            )
        } catch (e: java.lang.Exception) {
            null
        }
    }

    fun <T> toList(jsonString: String?, clazz: Class<T>): List<T> {
        val mutableList = emptyList<T>().toMutableList()
        try {
            // Input that is not a JSON array makes asJsonArray throw and leaves the list empty. An
            // element that fails to convert stops the loop but keeps the elements already added,
            // so [a, bad, c] yields just a.
            val elements: JsonArray = JsonParser.parseString(jsonString).asJsonArray
            for (element in elements) {
                mutableList.add(Gson().fromJson(element, clazz))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return mutableList
    }

}
