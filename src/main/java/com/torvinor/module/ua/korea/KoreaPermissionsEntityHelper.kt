/*
 * Filters permission groups from a response and turns permission lists into JSON text for a list
 * UI. parseGroups keeps only groups with a known type and a non-empty permission list.
 * toPuiGroupListText builds one entry per non-empty section, required first and optional second,
 * while toPuiListText builds one flat entry per permission tagged with the given type. Both
 * builders store each entry's data as a JSON string under "item_data" inside an "items" array, so
 * a reader must parse twice.
 */
package com.torvinor.module.ua.korea

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object KoreaPermissionsEntityHelper {
    /**
     * Type codes that parseGroups compares against each group's type; a group with any other value
     * is dropped.
     */
    const val TYPE_REQUIRED = 1
    const val TYPE_OPTIONAL = 0

    /**
     * 只保留 type 为必填（1）或选填（0）且权限列表非空的分组；过滤后为空则返回 null。
     */
    fun parseGroups(data: List<KoreaPermissionGroup>?): List<KoreaPermissionGroup>? {
        if (data.isNullOrEmpty()) {
            return null
        }
        // Filtering keeps the input order; for example, groups typed 1, 2 and 0, where the type-0
        // group has an empty list, leave only the type-1 group.
        val mutableList = data.filter {
           ((it.type == TYPE_REQUIRED) || (it.type == TYPE_OPTIONAL)) && !it.permissions.isNullOrEmpty()
        }
        // An empty result becomes null, so callers handle "no usable groups" the same way as null
        // or empty input.
        return mutableList.takeIf { it.isNotEmpty()  }
    }


    fun toPuiGroupListText(
        required: List<KoreaPermission>,
        optional: List<KoreaPermission>,
        requiredTitle: String,
        optionalTitle: String,
    ): String {
        val items = JsonArray()
        // When both lists are empty, no section entry is added and the result is {"items":[]}.
        listOf(
            requiredTitle to required,
            optionalTitle to optional,
        ).forEach { (title, permissions) ->
            if (permissions.isNotEmpty()) {
                val inner = JsonArray().apply {
                    permissions.forEach {
                        val item = JsonObject().apply {
                            addProperty("title", it.title.orEmpty())
                            addProperty("desc", it.desc.orEmpty())
                            val icon = it.icon
                            // 分组列表只接受 https 图标
                            val fixIcon = if (icon?.startsWith("https://", true) == true) icon else ""
                            addProperty("icon", fixIcon)
                        }
                        add(item)
                    }
                }
                val item_data = JsonObject().apply {
                    addProperty("title", title)
                    add("permissions", inner)
                }
                val item = JsonObject().apply {
                    // The section object is written as serialized text, not as a nested JSON
                    // object.
                    addProperty("item_data", item_data.toString())
                }
                items.add(item)
            }
        }
        val res = JsonObject().apply {
            add("items", items)
        }
        return res.toString()
    }

    /**
     * Unlike the group builder, this one has no https check: a non-blank icon is kept as it is.
     */
    fun toPuiListText(permissions: List<KoreaPermission>, type: Int): String {
        val items = JsonArray().apply {
            permissions.forEach {
                val item_data = JsonObject().apply {
                    addProperty("title", it.title.orEmpty())
                    addProperty("desc", it.desc.orEmpty())
                    // 图标为空白时回落到本地图标路径
                    val fixIcon = it.icon?.takeIf { icon -> icon.isNotBlank() } ?: it.iconPath().orEmpty()
                    addProperty("icon", fixIcon)
                    addProperty("type", type)
                }
                val item = JsonObject().apply {
                    addProperty("item_data", item_data.toString())
                }
                add(item)
            }
        }
        val res = JsonObject().apply {
            add("items", items)
        }
        return res.toString()
    }
}
