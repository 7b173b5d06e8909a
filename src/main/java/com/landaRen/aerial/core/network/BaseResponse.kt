package com.landaren.aerial.core.network

/** The aerial servers' answer: {"code": 0, "message": "...", "data": ...}. */
class BaseResponse<T>(val code: Int, val message: String?, val data: T) {
    // Gson leaves data null when the server sent none.
    fun isValid(): Boolean = (data as Any?) != null
}
