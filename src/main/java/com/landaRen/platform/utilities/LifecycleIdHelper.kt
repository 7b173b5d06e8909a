/*
 * Builds and holds two session ids, one for login and one for payment, in mutable global fields.
 * Each field stays empty until its init call and returns to empty when reset. Every init draws a
 * fresh UUID and the current time, so calling it again replaces the id.
 */
package com.landaren.platform.utilities

import java.util.UUID

object LifecycleIdHelper {

    enum class AREA {
        CN,
        OS
    }

    var loginLifecycleId: String = ""

    var paymentLifecycleId: String = ""

    fun initLoginLifecycleId(area: AREA, deviceId: String) {
        loginLifecycleId = generateLifecycleId(area, deviceId)
    }

    fun initPaymentLifecycleId(area: AREA, deviceId: String) {
        paymentLifecycleId = generateLifecycleId(area, deviceId)
    }

    /**
     * Only the login id is cleared; the payment id has its own reset.
     */
    fun reset() {
        loginLifecycleId = ""
    }

    fun resetPaymentLifecycleId(){
        paymentLifecycleId = ""
    }


    /**
    * ${cn_or_os} = area == CN ? "acn" : "aos"
    * ${time13bit} = now timestamp
    * ${fp[:8]} = random UUID[:8]
    * ${device_id[:8]} = deviceId[:8]
    * lifecycle_id=${cn_or_os}${time13bit}${device_id[:8]}${fp[:8]}
    */
    private fun generateLifecycleId(area: AREA, deviceId: String): String {
        val paymentLifeCyclePrefix = if (area == AREA.CN) "acn" else "aos"
        val fp = UUID.randomUUID().toString()
        val trimDeviceId = trim8(deviceId)
        val trimFp = trim8(fp)
        // With area OS and deviceId "ab12", the id is "aos", then the millisecond time, then
        // "ab120000", then the UUID's first eight characters, which are the hex digits before its
        // first hyphen.
        return "${paymentLifeCyclePrefix}${System.currentTimeMillis()}${trimDeviceId}${trimFp}"
    }

    internal fun trim8(str: String?): String {
        // A null string becomes eight zeros. Longer strings are cut to eight characters, and
        // shorter ones are padded with trailing zeros.
        if(null == str){
            return "00000000"
        }
        val len = str.length
        return when {
            len == 8 -> str
            len > 8 -> str.substring(0, 8)
            else -> {
                val builder = StringBuilder(str)
                for (i in 0 until 8 - len) {
                    builder.append("0")
                }
                builder.toString()
            }
        }
    }
}
