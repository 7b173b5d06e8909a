/*
 * Login switches chosen by app version; matchSwitchConfig returns the first config whose version
 * range holds the app version.
 */
package com.landaren.platform.account.sdk.entity

import com.google.gson.annotations.SerializedName

/** Which login methods are on. */
data class SwitchConfig(
    @SerializedName("pwd_login") val hasPwdLogin: Boolean,
    @SerializedName("sms_login") val hasSmsLogin: Boolean
)

/** The login switches, one set per app version range ([minVersion], [maxVersion], both optional). */
data class SwitchStatusEntity(
    @SerializedName("configs") val configs: List<VersionSwitchConfig>?
) {
    data class VersionSwitchConfig(
        @SerializedName("min_version") val minVersion: String?,
        @SerializedName("max_version") val maxVersion: String?,
        @SerializedName("config") val config: SwitchConfig?
    )

    /**
     * A null min_version compares as 0 and a null max_version as the version itself, which always
     * matches. The order of the configs settles overlaps, and no match gives null.
     */
    fun matchSwitchConfig(appVersion: String): SwitchConfig? =
        configs?.firstOrNull { compare(appVersion, it.minVersion) >= 0 && compare(appVersion, it.maxVersion ?: appVersion) <= 0 }?.config

    /**
     * Dotted parts compare as numbers, and missing or non-numeric parts count as 0. For example,
     * 1.10 beats 1.9 (10 − 9 = 1), and 1.2 equals 1.2.0.
     */
    private fun compare(a: String, b: String?): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }
}
