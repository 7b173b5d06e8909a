/*
 * Wraps Gson so that JSON conversion does not throw to callers. Serialisation falls back to an
 * empty string and parsing falls back to null or an empty list. The bean parsers log the input
 * text and any error message through LasionLog.
 */
package com.landaren.sdk.payplatform.utils

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

object GsonUtils {
    private val gson = Gson()


    /**
     * 对象转Json字符串
     */
    fun toString(obj: Any?): String {
        try {
            return gson.toJson(obj) ?: ""
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * Json字符串转单个
     */
    fun <T> toBean(gsonString: String?, cls: Class<T>?): T? {
        var t: T? = null
        LasionLog.d("Start parsing json $gsonString")
        try {
            // A null or mismatched class, or malformed JSON, lands in the catch and leaves t as
            // null.
            t = gson.fromJson(gsonString, cls)
        } catch (e: Exception) {
            LasionLog.d("Error parsing json $gsonString, msg:${e.message}")
        }
        return t
    }

    /**
     * Json字符串转集合
     */
    inline fun <reified T> toList(json: String?, clazz: Class<T>?): List<T>{
        val list = mutableListOf<T>()
        try {
            // A body that is not a JSON array throws here and yields an empty list. Elements
            // parsed before a failure stay in the result.
            val elements = JsonParser.parseString(json).asJsonArray
            for (element in elements) {
                list.add(Gson().fromJson(element, clazz))
            }
        } catch (_: Exception) {

        }
        return list
    }

    inline fun <reified T> toBean(json: String): T? {
        LasionLog.d("Start parsing json $json")
        return try {
            // The anonymous TypeToken captures the reified type, so generic targets such as
            // List<Foo> keep their element type.
            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            LasionLog.d("Error parsing json $json , msg:${e.message}")
            e.printStackTrace()
            null
        }
    }
}
