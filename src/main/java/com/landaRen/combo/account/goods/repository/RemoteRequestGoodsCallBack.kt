package com.landaren.combo.account.goods.repository

import com.google.gson.JsonObject

/** One goods request's answer; netError marks a failure to reach the server at all. */
interface RemoteRequestGoodsCallBack {
    fun onSuccess(data: JsonObject?)
    fun onFailed(code: Int, message: String?, netError: Boolean)
}
