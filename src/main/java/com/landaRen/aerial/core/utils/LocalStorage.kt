/*
 * Keeps small string and integer values in one private SharedPreferences file per app id. init
 * must run before any other call, since reading the uninitialised lateinit field throws.
 */
package com.landaren.aerial.core.utils

import android.content.Context
import android.content.SharedPreferences

internal object LocalStorage {
    private lateinit var sp: SharedPreferences
    fun init(context: Context, appId: String) {
        // Example: appId "123" opens the file "Aerial_123", so different ids never share values.
        sp = context.getSharedPreferences("Aerial_$appId", Context.MODE_PRIVATE)
    }

    fun saveString(key: String, value: String) {
        // apply() writes to disk asynchronously, while later reads see the new value at once.
        sp.edit().putString(key, value).apply()
    }

    fun getString(key: String, defaultValue: String = ""): String {
        return sp.getString(key, defaultValue) ?: defaultValue
    }

    fun saveInt(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int = sp.getInt(key, defaultValue)
}
