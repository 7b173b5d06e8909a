/*
 * Covers the OAID module's init, enable switch, env and language settings, and its raw, valid and
 * expiry values.
 */
package com.landaren.combo.interf

import android.app.Application

interface IComboOAIDModuleInternal {
    fun init(context: Application)

    fun setEnable(enable: Boolean)

    fun setEnvironment(env: Int)

    fun setLanguage(lang: String)

    fun getValidOAID(): String

    fun getOaidExpireTime(): Long

    fun getRawOaid(): String

    fun setOAID(oaid: String)
}
