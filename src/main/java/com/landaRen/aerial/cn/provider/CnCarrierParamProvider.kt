/*
 * Supplies the "carrier" report parameter from the SIM's operator code. value stays null until
 * init has stored a Context, and isWhiteListEnable always returns true.
 */
package com.landaren.aerial.cn.provider

import android.content.Context
import android.telephony.TelephonyManager

import com.landaren.aerial.core.api.IExtraParamProvider

/**
 * 中概运营商 Provider
 */
class CnCarrierParamProvider : IExtraParamProvider {
    private var context: Context? = null
    override fun init(context: Context) {
        this.context = context
    }

    override val key: String
        get() = "carrier"
    override val value: String?
        get() {
            return context?.getOperatorType()
        }
    override val isWhiteListEnable: Boolean
        get() = true

    /**
     * Reads simOperator (MCC+MNC, e.g. "46001") and maps it to a carrier name. An unknown code, a
     * missing telephony service or a null operator all give null.
     */
    private fun Context.getOperatorType(): String? {
        return when ((getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.simOperator) {
            "46000", "46002", "46004", "46007" -> "中国移动"
            "46001", "46006", "46009" -> "中国联通"
            "46003", "46005", "46011" -> "中国电信"
            else -> null
        }
    }
}
