/*
 * Holds a process-wide log mode, DEFAULT or MINOR, and applies it to outgoing URLs through
 * URLUtils. In MINOR mode it adds a lrsag query parameter, and in either mode it sets a cookie.
 * The mode stays as set until resetLrsag, and paired constants give separate values for each mode.
 */
package com.landaren.platform.utilities

object LogRetentionHelper {

    enum class Lrsag(val code: Int) {
        DEFAULT(0),
        MINOR(1);

        companion object {
            fun fromString(code: String?): Lrsag {
                // Only the exact string "1" selects MINOR; null, "0" or any other text gives
                // DEFAULT.
                return when (code) {
                    "1" -> MINOR
                    else -> DEFAULT
                }
            }
        }
    }

    const val LRSAG_HEADER = "x-rpc-lrsag"
    const val H5LOG_TOPIC_COMBO_MINOR = "plat_explog_sdk_v2_minor"

    const val LRSAG = "lrsag"

    const val REPORT_MEM_CACHE_SIZE_DEFAULT = 30
    const val REPORT_MEM_CACHE_SIZE_MINOR = 100

    const val REPORT_DISK_CACHE_SIZE_DEFAULT = 2000
    const val REPORT_DISK_CACHE_SIZE_MINOR = 0

    var lrsag: Lrsag = Lrsag.DEFAULT

    fun resetLrsag(){
        lrsag = Lrsag.DEFAULT
    }

    fun isMinor(): Boolean {
        return lrsag == Lrsag.MINOR
    }

    fun addLrsagQueryIfMinor(url: String): String {
        return if (isMinor()) {
            URLUtils.addURLQuery(url, LRSAG, lrsag.code.toString())
        } else {
            url
        }
    }

    fun setLrsagCookie(url: String) {
        URLUtils.setCookieOnSecondDomain(mapOf(Pair(LRSAG, lrsag.code.toString())), url)
    }
}
