/*
 * A plain exception that carries only a message and no cause.
 */
package com.landaren.combo.net.exception

class HttpParseException(message: String) : Exception(message)
