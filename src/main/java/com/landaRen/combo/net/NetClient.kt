package com.landaren.combo.net

/**
 * Request body converters by value type; a type without one is sent as JSON.
 */
object NetClient {
    val typeConverter = HashMap<Class<*>, IConverter>()
}
