/*
 * An Exception subclass holding only a message string, without a cause.
 */
package com.landaren.combo.net.exception

class RequestConvertException(message: String) : Exception(message)
