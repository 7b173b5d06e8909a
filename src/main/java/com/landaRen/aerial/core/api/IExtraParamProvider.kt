package com.landaren.aerial.core.api

import android.content.Context

/**
 * A parameter the host adds to every report. With isWhiteListEnable the server's allowed fields
 * decide whether it is sent; without, it is always sent.
 */
interface IExtraParamProvider {
    fun init(context: Context)

    val key: String

    val value: String?

    val isWhiteListEnable: Boolean
        get() = true
}
