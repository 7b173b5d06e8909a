package com.landaren.combo.language

import com.landaren.combo.info.SDKInfo
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The SDK's texts by key, from assets/combo/lang.json: a table per language, the caller's
 * language first, then "en-us".
 */
object MultiLangManager {
    private val tables: JSONObject by lazy {
        JSONObject(ComboApplication.getContext().assets.open("combo/lang.json").bufferedReader().use { it.readText() })
    }

    private fun find(key: String): String? {
        val language = SDKInfo.callerInfo.language.lowercase()
        return listOf(language, "en-us").firstNotNullOfOrNull { tables.optJSONObject(it)?.optString(key)?.takeIf { s -> s.isNotEmpty() } }
    }

    /** The text of key, or the key itself when no table has it. */
    fun getString(key: String): String = find(key) ?: key

    /** The text of key, or default (which may be null) when no table has it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : String?> getStringOrDefault(key: String, default: T): T = (find(key) ?: default) as T
}
