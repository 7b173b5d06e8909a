/*
 * Supplies the "oaid" report parameter, read again from OAIDInitializer on every access. init does
 * nothing, so the provider needs no Context.
 */
package com.landaren.aerial.cn.provider

import android.content.Context

import com.landaren.aerial.core.api.IExtraParamProvider
import com.landaren.platform.oaidkit.OAIDInitializer

/**
 * 中概 OAID Provider
 */
class CnOaidParamProvider : IExtraParamProvider {
    @Volatile
    private var oaid: String = ""

    override fun init(context: Context) {

    }

    override val key: String
        get() = "oaid"
    override val value: String?
        get() {
            // An empty OAID falls back to the oaid field. Any value beginning with "error_" is
            // turned into null, so it is not reported.
            return errorToNull(OAIDInitializer.getOAID().takeIf { it.isNotEmpty() } ?: oaid)
        }
    override val isWhiteListEnable: Boolean
        get() = super.isWhiteListEnable


    private fun errorToNull(oaid: String?): String? {
        if (oaid?.startsWith("error_") == true) {
            return null
        }
        return oaid
    }
}
