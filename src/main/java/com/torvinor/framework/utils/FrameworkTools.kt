/*
 * Collects stateless helpers that fall back to a default instead of throwing: string to Boolean or
 * Int, a JSON object string to a flat map, and the SDK version read from the application's
 * manifest meta-data.
 */
package com.torvinor.framework.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.text.TextUtils
import com.torvinor.framework.base.SDKConfig
import org.json.JSONObject
import java.util.HashMap

/**
 * 框架工具类
 */
object FrameworkTools {
    /**
     * 安全java String转bool方法，在 value异常的时候，返回默认值
     * @param value String 要转换的值
     * @param defaultValue boolean 默认值
     */
    fun stringToBoolSafely(value: String?, defaultValue: Boolean): Boolean {
        // Null and empty strings return defaultValue; otherwise toBoolean is true only for "true"
        // ignoring case, so "yes" or "1" give false rather than defaultValue.
        if (TextUtils.isEmpty(value)) {
            return defaultValue
        }
        try {
            return value!!.toBoolean()
        } catch (e: Exception) {
            ComboLog.w("string to bool error", e)
        }
        return defaultValue
    }


    /**
     * 安全java String转int方法，在 value异常的时候，返回默认值
     * @param value String 要转换的值
     * @param defaultValue int 默认值
     */
    fun stringToIntSafely(value: String?, defaultValue: Int): Int {
        if (TextUtils.isEmpty(value)) {
            return defaultValue
        }
        try {
            // Text such as "12a", " 12" or a number outside Int range throws
            // NumberFormatException, which is logged and turns into defaultValue.
            return value!!.toInt()
        } catch (e: Exception) {
            ComboLog.w("string to int error", e)
        }
        return defaultValue
    }



    /**
     *  json 字符串转 map
     * @param params String
     * @return Map<String, Any>
     */
    fun jsonToMapSafety(params: String?): Map<String, Any?> {
        val map = HashMap<String, Any?>()
        try {
            // A null, malformed or non-object string makes the constructor throw, leaving the map
            // empty; only top-level keys are copied, nested values stay JSONObject or JSONArray,
            // and a JSON null appears as JSONObject.NULL.
            val jsonObject = JSONObject(params)
            val iterator: Iterator<String> = jsonObject.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = jsonObject.opt(key)
                map[key] = value
            }
        } catch (e: Exception) {
            ComboLog.w("jsonToMapSafety error!", e)
        }
        return map
    }

    /**
     * 获得SDK版本号
     * @param context Context
     * @return SDK版本号
     */
    fun getSdkVersion(
        context: Context = SDKConfig.getInstance().activity,
        defaultVersion: String = "1.0.0"
    ): String {
        // The default context is read from SDKConfig only when the caller omits it;
        // Bundle.getString yields defaultVersion when COMBO_SDK_VERSION is absent or not stored as
        // a string, and a missing metaData bundle also yields defaultVersion.
        return try {
            val info: ApplicationInfo = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            info.metaData?.getString("COMBO_SDK_VERSION", defaultVersion) ?: defaultVersion
        } catch (e: PackageManager.NameNotFoundException) {
            defaultVersion
        }
    }


    private  fun getMapIntValueSafety(
        params: Map<String?, Any?>?,
        key: String?
    ): Int {
        // Returns 0 when the map or entry is null; otherwise the value's toString must parse as an
        // Int.
        if (params != null) {
            val value = params[key]
            if (value != null) {
                val strValue = value.toString()
                return strValue.toInt()
            }
        }
        return 0
    }
}
