/*
 * Routes JSON work: string conversion and class-typed parsing go to the platform helper, while
 * Type-based parsing uses the shared Gson and answers null on any failure.
 */
package com.landaren.combo.utils

import com.landaRen.support.utils.GsonUtils
import com.landaren.platform.utilities.JsonHelper
import org.json.JSONObject
import java.lang.reflect.Type

/**
 * The combo modules' name for the SDK's JSON helper (platform.utilities.JsonHelper).
 */
object JSONHelper {
    fun toJSONString(any: Any?): String = JsonHelper.toJSONString(any)

    fun <T> fromJSON(json: String?, clazz: Class<T>): T? = JsonHelper.fromJSON(json, clazz)

    fun <T> fromJSON(json: String?, type: Type): T? =
        try {
            GsonUtils.gson.fromJson<T>(json, type)
        } catch (e: Exception) {
            null
        }

    /**
     * Throws when the serialised text is not a JSON object, such as a list.
     */
    fun obj2JSONObject(any: Any?): JSONObject = JSONObject(toJSONString(any))
}
