/*
 * Accepts event names under 40 characters that start with a letter, digit or underscore.
 */
package com.landaren.combo.attribution.meta.constant

internal object MetaConstant {
    private val EVENT_NAME = Regex("^[0-9a-zA-Z_]+[0-9a-zA-Z _-]*$")

    fun isEventNameLegal(name: String): Boolean = name.length < 40 && EVENT_NAME.matches(name)
}
