/*
 * Holds the manufacturer blacklist section of the box configuration.
 */
package com.landaren.platform.account.sdk.config

data class BlackListConfig(val disabledManufacturer:List<ManufacturerConfig>?)
