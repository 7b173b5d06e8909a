/*
 * Stand-in for the TapTap SDK (a sign-in service, not served): init keeps the game's client id
 * and token; see com.taptap.sdk.login.TapTapLogin for the login.
 */
package com.taptap.sdk.core

import android.content.Context

enum class TapTapLanguage {
    ZH_HANS
}

class TapTapSdkOptions(val clientId: String, val clientToken: String, val region: Int, val language: TapTapLanguage)

object TapTapSdk {
    @Volatile
    var options: TapTapSdkOptions? = null
        private set

    fun init(context: Context, options: TapTapSdkOptions) {
        require(options.clientId.isNotEmpty() && options.clientToken.isNotEmpty()) { "TapTap client id and token are required" }
        this.options = options
    }
}
