package com.landaRen.sdk.platform.module.realname

import com.landaren.platform.account.sdk.ui.IPorteRealNameEventListener

/** Hands the real-name screen's outcome to the account SDK's flow that asked for it. */
class RealNameManager private constructor() {
    var listener: IPorteRealNameEventListener? = null

    fun callback(success: Boolean) {
        val current = listener ?: return
        listener = null
        if (success) current.onSuccess() else current.onFailed(-1, "realname cancel", false)
    }

    companion object {
        private val instance = RealNameManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
