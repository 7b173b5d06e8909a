package com.landaren.platform.account.sdk.network

/**
 * A request that got no answer the caller can read: the HTTP status (or null when none came) and
 * the error text; uuid names the request in reports.
 */
data class RequestException(val code: Int?, override val message: String?, val uuid: String? = null) :
    Exception(message)
