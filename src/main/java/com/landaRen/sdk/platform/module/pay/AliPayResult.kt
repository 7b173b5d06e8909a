/*
 * Parses the result map returned by an Alipay payment call. The init block copies only the
 * resultStatus, result and memo keys into fields and ignores every other key. The boolean
 * properties then classify the status string.
 */
package com.landaRen.sdk.platform.module.pay

import android.text.TextUtils

/**
 * 支付宝支付结果实体类
 */
class AliPayResult(rawResult: Map<String, String>) {
    /**
     * Starts as an empty string and stays that way if the map lacks the key, so every status check
     * then returns false.
     */
    var resultStatus: String? = "" // 处理结果
    var result: String? = "" // 同步消息

    var memo: String? = "" // 反馈信息

    init {
        // Any exception is printed and swallowed, keeping whatever fields were already copied.
        try {
            for (key in rawResult.keys) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult[key]
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult[key]
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult[key]
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 判断处理结果
     */
    // 是否成功
    val isSuccess: Boolean
        get() = TextUtils.equals(resultStatus, "9000")

    // 是否取消
    val isCancel: Boolean
        get() = TextUtils.equals(resultStatus, "6001")

    // 是否重复交易
    val isRepay: Boolean
        get() = TextUtils.equals(resultStatus, "6002") || TextUtils.equals(
            resultStatus,
            "5000"
        )

    /**
     * Like the other checks, TextUtils.equals here returns false for a null status instead of
     * throwing.
     */
    val isPaying: Boolean
        get() = TextUtils.equals(resultStatus, "8000")

    private fun gatValue(content: String, key: String): String {
        val prefix = "$key={"
        return content.substring(
            content.indexOf(prefix) + prefix.length,
            content.lastIndexOf("}")
        )
    }

    override fun toString(): String {
        return "AliPayResult(resultStatus=$resultStatus, result=$result, memo=$memo)"
    }


}
