package com.landaren.combo

import com.landaren.combo.account.AccountModule
import com.landaren.combo.framework.ComboInternal

/**
 * The engine's entry: invoke answers later through the bridge, invokeReturn answers at once.
 */
object MHYCombo {
    @JvmStatic
    fun invoke(name: String?, params: String?, index: Int) = ComboInternal.invoke(name, params, index)

    @JvmStatic
    fun invokeReturn(name: String?, params: String?): String = ComboInternal.invokeReturn(name, params)

    /** The signed-in account (type and id are empty until a login fills them). */
    @JvmStatic
    fun accountModule(): AccountModule? = AccountModule
}
