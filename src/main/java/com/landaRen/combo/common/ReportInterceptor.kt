package com.landaren.combo.common

import com.torvinor.support.constants.KibanaAlarmCode
import com.torvinor.support.constants.NetworkErrCode
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.trace.KibanaAlarmConfig
import com.landaren.platform.utilities.LogRetentionHelper
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.connection.RouteException
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject
import java.io.EOFException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

open class ReportInterceptor : Interceptor {
    @JvmField
    val utf8 = Charset.forName("UTF-8")

    @JvmField
    val binaryTips = "binary content"

    override fun intercept(chain: Interceptor.Chain): Response {
        var tkReqId = ""
        var responseData: Any? = null
        var statusCode = "0"
        var responseRegion = ""
        var errCode = NetworkErrCode.NO_ERROR
        var code = KibanaAlarmCode.CODE_SUCCESS
        var requestBody = ""
        var sentRequestAtMillis = 0L
        var receivedResponseAtMillis = 0L
        var request = chain.request()
        try {
            // Read before proceed(), so the logged text is the body as it is handed to the chain.
            requestBody = assembleRequestBody(request)
            val response = chain.proceed(request)
            if(!needReport(request, response, null)) {
                return response
            }
            val url = request.url.toUrl().toString()
            statusCode = response.code.toString()
            // Only 200 counts as success; other 2xx and 3xx codes fall into CODE_NET_OTHER.
            code = when (response.code) {
                200 -> {
                    KibanaAlarmCode.CODE_SUCCESS
                }

                in 400..499 -> KibanaAlarmCode.CODE_NET_4XX
                in 500..599 -> KibanaAlarmCode.CODE_NET_5XX
                else -> KibanaAlarmCode.CODE_NET_OTHER
            }
            var reason = if (code != KibanaAlarmCode.CODE_SUCCESS) {
                "status_code:$statusCode,url:$url"
            } else {
                ""
            }
            sentRequestAtMillis = response.sentRequestAtMillis
            receivedResponseAtMillis = response.receivedResponseAtMillis
            response.headers.toMultimap().also {
                if (it.containsKey("x-trace-id")) {
                    // toMultimap values are lists, so this stores the list's text, e.g. "[abc]"
                    // for a single value "abc".
                    tkReqId = it["x-trace-id"].toString()
                }
                if (it.containsKey("x-rpc-ma_passport_region")) {
                    responseRegion = it["x-rpc-ma_passport_region"].toString()
                }
            }

            val responseBody = response.body

            // Any non-identity encoding, gzip included, is not decoded, so the data is reported as
            // null.
            responseData = if (!bodyEncoded(response.headers) && responseBody != null) {
                val source = responseBody.source()
                // Pulls the whole body into the source's buffer so it can be copied below without
                // consuming what the caller will read.
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                val buffer = source.buffer
                var charset: Charset = utf8
                val contentType = responseBody.contentType()
                if (contentType != null) {
                    charset = contentType.charset(utf8) ?: utf8
                }
                // Only a declared length of 0 gives null; an unknown length (-1) still goes
                // through the plaintext check.
                if (responseBody.contentLength() == 0L) {
                    null
                } else if (!isPlaintext(buffer)) {
                    binaryTips
                } else {
                    try {
                        // Reads a clone, so the returned response still has its full body for the
                        // caller.
                        JSONObject(buffer.clone().readString(charset))
                    } catch (e: JSONException) {
                        JSONObject().apply {
                            put("json_error", e.message)
                        }
                    }
                }
            } else {
                null
            }
            reportNetworkAlarm(
                tkCode = code.code,
                tkMessage = reason,
                tkReqId = tkReqId,
                url = url,
                region = responseRegion,
                httpCode = "$statusCode",
                errCode = errCode.code,
                responseData = responseData,
                sendRequestMillis = sentRequestAtMillis,
                receiveResponseMillis = receivedResponseAtMillis,
                requestBody = if ("true" == request.header("skip_report_request")) "" else requestBody
            )

            return response
        } catch (e: Exception) {
            if (needReport(request, null, e)) {
                errCode = when (e) {
                    is RouteException -> NetworkErrCode.ROUTE_EXCEPTION
                    is UnknownHostException -> NetworkErrCode.HOST_EXCEPTION
                    is SocketTimeoutException -> NetworkErrCode.TIMEOUT_EXCEPTION
                    is IOException -> NetworkErrCode.IO_EXCEPTION
                    else -> NetworkErrCode.UNKONOWN_EXCEPTION
                }
                code = if (errCode != NetworkErrCode.NO_ERROR) {
                    KibanaAlarmCode.CODE_NET_EXCEPTION
                } else {
                    code
                }
                val url = request.url.toUrl().toString()
                reportNetworkAlarm(
                    tkCode = code.code,
                    tkMessage = e.message.toString(),
                    tkReqId = tkReqId,
                    url = url,
                    region = responseRegion,
                    httpCode = statusCode.toString(),
                    errCode = errCode.code,
                    responseData = responseData
                )
            }
            throw e
        }
    }
    private fun assembleRequestBody(request: Request): String {
        val requestBody = request.body ?: return ""
        // Request bodies with identity or gzip encoding are still read; any other encoding is
        // logged as an empty body.
        if (bodyHasUnknownEncoding(request.headers)) {
            return ""
        }
        // Duplex and one-shot bodies cannot be written twice. Writing them here would consume the
        // body before proceed() sends it.
        if (requestBody.isDuplex()) {
            return ""
        }
        if (requestBody.isOneShot()) {
            return ""
        }
        val buffer = Buffer()
        requestBody.writeTo(buffer)
        var charset: Charset = StandardCharsets.UTF_8
        val contentType = requestBody.contentType()
        if (contentType != null) {
            charset = contentType.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8
        }
        if (isPlaintext(buffer)) {
            return buffer.readString(charset)
        }
        return ""
    }
    private fun reportNetworkAlarm(
        tkCode: Int,
        tkMessage: String,
        tkReqId: String,
        url: String,
        region: String,
        httpCode: String,
        errCode: String,
        responseData: Any?,
        sendRequestMillis: Long = 0L,
        receiveResponseMillis: Long = 0L,
        requestBody: String = ""
    ) {
        var code = tkCode
        var innerErrCode = errCode
        // A URL containing neither substring is reported as a domain exception, whatever the HTTP
        // result was.
        if (!(url.contains("mihoyo") || url.contains("hoyoverse"))) {
            code = KibanaAlarmCode.CODE_NET_EXCEPTION.code
            innerErrCode = NetworkErrCode.DOMAIN_EXCEPTION.code
        }
        val networkParam = mutableMapOf(
            "tk_request_id" to tkReqId,
            "network_url" to url,
            "network_status_code" to httpCode,
            "network_error_code" to innerErrCode,
            "network_data" to responseData.toString()
        )
        if (region.isNotEmpty()) {
            networkParam["network_response_region"] = region
        }
        // Any parse failure is swallowed, and network_data keeps the unmodified value. A null
        // responseData turns into the text "null" here.
        runCatching {
            if (ConfigCenter.currentConfig().isOversea()) {
                val createOrder = ConfigCenter.currentConfig().url("createOrder").removeSuffix("?")
                val firstPayment = ConfigCenter.currentConfig().url("firstPayment").removeSuffix("?")
                if (url.startsWith(createOrder) || url.startsWith(firstPayment)) {
                    // For createOrder and firstPayment responses, amount and price_tier are
                    // removed from the "data" object before reporting.
                    val responseJson = Gson().fromJson(responseData.toString(), JsonObject::class.java)
                    val dataElement = responseJson.get("data")
                    if (dataElement is JsonObject) {
                        dataElement.remove("amount")
                        dataElement.remove("price_tier")
                    }
                    responseJson.toString().also {
                        networkParam["network_data"] = it
                    }
                }
            }
        }
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        fmt.timeZone = TimeZone.getTimeZone("GMT")

        // Times are added only when positive. The exception path relies on the 0 defaults, so it
        // never carries them.
        if (sendRequestMillis > 0L) {
            val sent = fmt.format(Date(sendRequestMillis))
            networkParam["sent_request_millis"] = sendRequestMillis.toString()
            networkParam["sent_request_time"] = sent
        }
        if (receiveResponseMillis > 0L) {
            val received = fmt.format(Date(receiveResponseMillis))
            networkParam["receive_response_millis"] = receiveResponseMillis.toString()
            networkParam["receive_response_time"] = received
        }
        if (requestBody.isNotEmpty()) {
            networkParam["net_request_body"] = requestBody
            runCatching {
                if (ConfigCenter.currentConfig().isOversea()) {
                    val createOrder = ConfigCenter.currentConfig().url("createOrder").removeSuffix("?")
                    if (url.startsWith(createOrder)) {
                        // createOrder keeps the fields under "order"; firstPayment keeps them at
                        // the top level.
                        val requestJson = Gson().fromJson(requestBody, JsonObject::class.java)
                        val dataElement = requestJson.get("order")
                        if (dataElement is JsonObject) {
                            dataElement.remove("amount")
                            dataElement.remove("price_tier")
                        }
                        requestJson.toString().also {
                            networkParam["net_request_body"] = it
                        }
                    }
                    val firstPayment = ConfigCenter.currentConfig().url("firstPayment").removeSuffix("?")
                    if (url.startsWith(firstPayment)) {
                        val requestJson = Gson().fromJson(requestBody, JsonObject::class.java)
                        requestJson.remove("amount")
                        requestJson.remove("price_tier")
                        requestJson.toString().also {
                            networkParam["net_request_body"] = it
                        }
                    }
                    // The receipt field is dropped from verifyReceipt bodies only when
                    // subChannelId() is 4.
                    if (SDKInfo.subChannelId() == 4) {
                        val verifyReceipt = ConfigCenter.currentConfig().url("verifyReceipt").removeSuffix("?")
                        if (url.startsWith(verifyReceipt)) {
                            val requestJson = Gson().fromJson(requestBody, JsonObject::class.java)
                            requestJson.remove("receipt")
                            requestJson.toString().also {
                                networkParam["net_request_body"] = it
                            }
                        }
                    }
                }
            }
        }

        // Subclasses get the same mutable map before "module" is added, so any entries they add or
        // change go into the alarm.
        callbackReport(networkParam)
        networkParam["module"] = "network"
        H5LogProxy.alarm(code, tkMessage, networkParam)
    }

    // Returns true if the body in question probably contains human readable text. Uses a small sample
    // of code points to detect unicode control characters commonly used in binary file signatures.
    private fun isPlaintext(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            // Samples at most the first 64 bytes and checks at most 16 code points of them.
            val byteCount = if (buffer.size < 64) buffer.size else 64
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                // Tabs, newlines and other whitespace controls are allowed; any other ISO control
                // character marks the body as binary.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            return false // Truncated UTF-8 sequence.
        }

    }

    private fun bodyHasUnknownEncoding(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"] ?: return false
        return (!contentEncoding.equals("identity", ignoreCase = true)
                && !contentEncoding.equals("gzip", ignoreCase = true))
    }

    private fun bodyEncoded(headers: Headers): Boolean {
        val contentEncoding = headers["Content-Encoding"]
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    open fun callbackReport(reportDataMap: Map<String, Any>) {

    }

    /**
     * Decides whether a request is reported. The response is null on the exception path, and the
     * exception is null on the normal path.
     */
    open fun needReport(request: Request, response: Response?, e: Exception?): Boolean {
        // A "true" skip_report header suppresses every report for the request, including failures.
        if ("true" == request.header("skip_report")) {
            return false
        }
        if (ConfigCenter.currentConfig().isOversea()) {
            try {
                // Overseas requests to the login, token-verify and third-party login URLs are
                // never reported.
                setOf(
                        ConfigCenter.currentConfig().url("loginUrl").removeSuffix("?"),
                        ConfigCenter.currentConfig().url("tokenVerify").removeSuffix("?"),
                        ConfigCenter.currentConfig().url("loginByThirdparty").removeSuffix("?")
                ).any {
                    request.url.toUrl().toString().startsWith(it)
                }.let {
                    if (it) {
                        return false
                    }
                }
            } catch (t: Throwable) {
                // If a configured URL cannot be read, reporting is skipped rather than risked.
                return false
            }
            // Otherwise the request is reported unless the lrsag response header parses to MINOR.
            // With no response, null is passed to fromString.
            return LogRetentionHelper.Lrsag.fromString(response?.headers?.get("lrsag")) != LogRetentionHelper.Lrsag.MINOR
        }
        // Outside overseas configs the decision goes to KibanaAlarmConfig, with a null code when
        // no response arrived.
        return KibanaAlarmConfig.needReport(
                response?.code,
                request.url.toUrl().toString()
        )
    }

}
