/*
 * Reads and writes strings in private SharedPreferences files named by spName. Every call opens
 * its file through preferences with the application context. Writes use apply, so they return at
 * once and are saved in the background.
 */
package com.landaren.platform.utilities

import android.content.Context
import android.content.SharedPreferences
import com.torvinor.openapi.ComboApplication

/**
 * Values kept in the app's SharedPreferences, one file per spName. A null context falls back to
 * the SDK's application.
 */
object PreferenceUtils {
    internal fun preferences(context: Context?, spName: String): SharedPreferences =
        (context?.applicationContext ?: ComboApplication.getContext()).getSharedPreferences(spName, Context.MODE_PRIVATE)

    /**
     * A null value removes the key, as SharedPreferences.putString does.
     */
    fun saveString(context: Context?, spName: String, key: String, value: String?) {
        preferences(context, spName).edit().putString(key, value).apply()
    }

    /**
     * Returns null when the key was never saved or was removed.
     */
    fun getString(context: Context?, spName: String, key: String): String? = preferences(context, spName).getString(key, null)

    fun remove(context: Context?, spName: String, key: String) {
        preferences(context, spName).edit().remove(key).apply()
    }

    fun clear(context: Context?, spName: String) {
        preferences(context, spName).edit().clear().apply()
    }
}
