package com.landaren.platform.account.sdk.network

import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.utilities.JsonHelper
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.MessageDigest

object RequestUtils {
    /**
     * The request's sign: SHA-256 over the app id and the parameters sorted by name
     * ("app_id=..&k1=v1&k2=v2"), in hex.
     */
    fun createSign(params: Map<String, Any?>): String {
        val text = params.toSortedMap().entries.joinToString("&", "app_id=${PorteInfo.appId}&") { (key, value) ->
            "$key=${if (value is String || value == null) value.orEmpty() else JsonHelper.toJSONString(value)}"
        }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun Any?.orEmpty() = this?.toString() ?: ""

    /** The parameters as a JSON body; entities go by their serialized names. */
    fun createBody(params: Map<String, Any?>): RequestBody =
        JsonHelper.toJSONString(params).toRequestBody("application/json".toMediaType())
}
