/*
 * The init outcomes; AerialReporter acts only on SUCCESS and FAILED.
 */
package com.landaren.aerial.core.bean

enum class AerialEvent {
    SDK_INIT_FIRST_TIME,
    SDK_INIT_SUCCESS,
    SDK_INIT_FAILED
}
