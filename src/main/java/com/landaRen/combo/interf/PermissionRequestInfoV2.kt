package com.landaren.combo.interf

/**
 * The engine's V2 permission request: ask silently (no description shown), and the descriptions
 * of the request and of the go-to-settings popup; empty ones come from the language keys.
 */
data class PermissionRequestInfoV2(
    val silenceRequest: Boolean?,
    val requestDescription: String?,
    val rejectDescription: String?
)
