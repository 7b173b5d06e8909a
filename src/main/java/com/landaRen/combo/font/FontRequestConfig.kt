package com.landaren.combo.font

import com.landaren.combo.net.okhttp.OkHttpRequestBuilder

/** The font list of the app. */
internal class FontRequestConfig(private val appId: String) : (OkHttpRequestBuilder) -> Any? {
    override fun invoke(builder: OkHttpRequestBuilder): Any? = builder.query("app_id", appId)
}
