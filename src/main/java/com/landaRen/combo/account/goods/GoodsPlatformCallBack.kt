package com.landaren.combo.account.goods

import com.google.gson.JsonObject

/** The goods list's answer; a CDN list comes as onFailed(1000, .., data). */
interface GoodsPlatformCallBack {
    fun onSuccess(data: JsonObject?)
    fun onFailed(code: Int, msg: String, data: JsonObject? = null)
}
