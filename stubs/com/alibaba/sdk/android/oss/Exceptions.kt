/* Stand-in for the OSS client SDK (not served): a request that could not be sent, or that the service refused. */
package com.alibaba.sdk.android.oss

class ClientException(message: String, cause: Throwable?) : Exception(message, cause)

class ServiceException(val statusCode: Int, message: String) : Exception(message)
