/*
 * Wraps one shared Gson instance with helpers that parse JSON into objects, lists and maps or
 * serialise values. Any exception becomes a logged null or an empty result.
 */
package com.landaren.aerial.core.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.jvm.JvmStatic

internal object GsonUtil {
    /**
     * This is exposed as a plain field because the public inline functions below read it from
     * their call sites.
     */
    @JvmField
    val gson = Gson()

    @JvmStatic
    inline fun <reified T> castToType(jsonString: String): T? {
        return try {
            // Passing T::class.java drops type arguments, so a generic T loses its element types;
            // the list and map helpers use a TypeToken instead.
            gson.fromJson(jsonString, T::class.java)
        } catch (e: Exception) {
            LogUtil.e("exception when cast type with $jsonString")
            null
        }
    }

    @JvmStatic
    inline fun <reified T> castToList(jsonString: String): List<T> {
        return try {
            // The anonymous TypeToken subclass inside a reified inline function captures the
            // concrete element type at each call site. A null parse result, such as from empty
            // input, also becomes an empty list.
            gson.fromJson(jsonString, object : TypeToken<List<T>>() {}.type)
        } catch (e: Exception) {
            LogUtil.e("exception when castToList with $jsonString")
            null
        } ?: listOf()
    }

    @JvmStatic
    inline fun <reified T, reified R> castToMap(jsonString: String): Map<T, R> {
        return try {
            gson.fromJson(jsonString, object : TypeToken<Map<T, R>>() {}.type)
        } catch (e: Exception) {
            LogUtil.e("exception when castToMap with $jsonString")
            null
        } ?: mapOf()
    }

    @JvmStatic
    fun toJsonString(target: Any?) : String {
        return try {
            gson.toJson(target)
        } catch (e: Exception) {
            // A serialisation failure yields an empty string rather than null.
            null
        } ?: ""
    }
}
