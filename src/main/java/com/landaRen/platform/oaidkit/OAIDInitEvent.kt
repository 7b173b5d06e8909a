/*
 * Steps and outcomes OAIDInitializer reports to its listener.
 */
package com.landaren.platform.oaidkit

enum class OAIDInitEvent {
    ON_INIT,
    INIT_RESULT,
    ON_GET_OAID,
    OAID_RESULT,
    ON_GET_VERSION,
    OAID_CHANGE,
    ON_UNCAUGHT_EXCEPTION,
    SERVICE_CONNECTION_ERROR
}
