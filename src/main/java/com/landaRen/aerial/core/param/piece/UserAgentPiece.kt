/*
 * Reports the JVM "http.agent" system property under "ua". A missing property yields null, and any
 * exception while reading it is logged and also yields null.
 */
package com.landaren.aerial.core.param.piece

import android.content.Context
import com.landaren.aerial.core.param.CollectPiece
import com.landaren.aerial.core.utils.LogUtil

class UserAgentPiece : CollectPiece {
    override val name: String
        get() = "ua"

    override fun doCollect(context: Context): String? {
        return try {
            System.getProperty("http.agent")
        } catch (e: Exception) {
            LogUtil.e("UserAgentPiece failed for exception: ${e.message}")
            null
        }
    }
}
