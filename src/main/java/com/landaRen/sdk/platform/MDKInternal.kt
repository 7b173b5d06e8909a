/*
 * Loads the passport module and reports whether it can be used, telling the user with a toast when
 * it cannot.
 */
package com.landaRen.sdk.platform

import com.torvinor.module.passport.platform.IPassportPlatformModuleInternal
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.support.ToastUtils
import kotlin.jvm.JvmStatic

object MDKInternal {

    @JvmStatic
    fun passportPlatform(): IPassportPlatformModuleInternal? {
        return try {
            // A failed load or a module of another type is caught here and turned into null.
            ModulesManager.loadModule("passport") as IPassportPlatformModuleInternal
        } catch (t: Throwable) {
            null
        }
    }

    @JvmStatic
    fun isOpenPassport(): Boolean {
        val passportPlatform = passportPlatform()
        // A missing or disabled module both show the same restart message and return false.
        if (passportPlatform == null || !passportPlatform.isEnabled()) {
            ToastUtils.show(MDKTools.getString("porte_init_failed_restart_game"))
            return false
        }
        return true
    }
}
