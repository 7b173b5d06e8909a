/*
 * The string methods go through PreferenceUtils.getString and saveString, with the SDK's file or a
 * given one. The boolean and int methods always use the SDK's file, through
 * PreferenceUtils.preferences.
 */
package com.landaRen.support.utils

import android.content.Context
import com.landaren.platform.utilities.PreferenceUtils

/**
 * The platform's preferences over PreferenceUtils: calls without a file name use the SDK's own
 * file.
 */
object PreferenceTools {
    private const val SP_NAME = "combo_sdk_preferences"

    fun getString(context: Context?, key: String): String? = PreferenceUtils.getString(context, SP_NAME, key)

    fun getString(context: Context?, spName: String, key: String): String? = PreferenceUtils.getString(context, spName, key)

    fun saveString(context: Context?, key: String, value: String?) = PreferenceUtils.saveString(context, SP_NAME, key, value)

    fun saveString(context: Context?, spName: String, key: String, value: String?) =
        PreferenceUtils.saveString(context, spName, key, value)

    /**
     * A missing key reads as false.
     */
    fun getBoolean(context: Context?, key: String): Boolean = PreferenceUtils.preferences(context, SP_NAME).getBoolean(key, false)

    fun saveBoolean(context: Context?, key: String, value: Boolean) {
        // apply() updates the stored value at once in memory and writes to disk in the background.
        PreferenceUtils.preferences(context, SP_NAME).edit().putBoolean(key, value).apply()
    }

    /**
     * There is no matching int getter.
     */
    fun saveInt(context: Context?, key: String, value: Int) {
        PreferenceUtils.preferences(context, SP_NAME).edit().putInt(key, value).apply()
    }
}
