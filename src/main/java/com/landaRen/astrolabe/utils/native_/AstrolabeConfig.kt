/*
 * Collects report facts as key-value pairs under fixed report names; each setter stores one key
 * and returns this config, so setters chain and the last value for a key wins.
 */
package com.landaren.astrolabe.utils.native_

/**
 * The facts the APM reports carry, by the names the reports use.
 */
class AstrolabeConfig {
    /**
     * Insertion order is kept: a key set again takes the new value but keeps its first position.
     */
    val values = LinkedHashMap<String, Any>()

    /**
     * Private so keys come only from the named setters, each with the value type its report field
     * takes.
     */
    private fun set(key: String, value: Any) = apply { values[key] = value }

    /**
     * Boolean facts go in as Boolean, the rest as String.
     */
    fun setAreaSensitive(value: Boolean) = set("AreaSensitive", value)
    fun setUseDeviceName(value: Boolean) = set("UseDeviceName", value)
    fun setIsRoot(value: Boolean) = set("IsRoot", value)
    fun setArea(value: String) = set("Area", value)
    fun setRegion(value: String) = set("Region", value)
    fun setChannel(value: String) = set("Channel", value)
    fun setAId(value: String) = set("AId", value)
    fun setUserDeviceId(value: String) = set("UserDeviceId", value)
    fun setUserId(value: String) = set("UserId", value)
    fun setPlatform(value: String) = set("Platform", value)
    fun setBrand(value: String) = set("Brand", value)
    fun setCpuArchitecture(value: String) = set("CpuArchitecture", value)
    fun setDeviceId(value: String) = set("DeviceId", value)
    fun setDeviceModel(value: String) = set("DeviceModel", value)
    fun setDeviceName(value: String) = set("DeviceName", value)
    fun setPackageName(value: String) = set("PackageName", value)
    fun setRom(value: String) = set("Rom", value)
    fun setSystemVersion(value: String) = set("SystemVersion", value)
    fun setAppId(value: String) = set("AppId", value)
    fun setLifecycleId(value: String) = set("LifecycleId", value)
    fun setAppVersion(value: String) = set("AppVersion", value)
    fun setSymbolId(value: String) = set("SymbolId", value)
    fun setCompileType(value: String) = set("CompileType", value)
}
