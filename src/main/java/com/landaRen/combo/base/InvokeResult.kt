package com.landaren.combo.base

/**
 * A module's answer to the call at invokeIndex; returnCode Int.MIN_VALUE marks a plain-text answer.
 */
class InvokeResult(
    val invokeIndex: Int,
    val returnCode: Int,
    val returnMessage: String = "",
    val data: Any? = null,
    val errMsg: String = ""
)
