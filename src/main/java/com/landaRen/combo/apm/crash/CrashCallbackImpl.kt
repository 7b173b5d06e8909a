package com.landaren.combo.apm.crash

import com.landaren.astrolabe.crash_plugin.ICrashCallback
import com.torvinor.framework.utils.ComboLog

/** Puts each crash the APM records into the SDK's log. */
class CrashCallbackImpl : ICrashCallback {
    override fun onCrash(crashType: String, stackTrace: String) {
        ComboLog.e("apm recorded a $crashType crash: $stackTrace")
    }
}
