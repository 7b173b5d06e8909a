/*
 * Value types for memory sampling. The small data classes are fixed snapshots from separate
 * sources, MemoryInfo is one process sample assembled through its Builder and fixed once built,
 * and TimeMemoryInfo is the mutable set of running figures for a reporting period. MemoryPlugin
 * folds each MemoryInfo into a TimeMemoryInfo and reports both, then starts a new TimeMemoryInfo
 * rather than clearing the old one.
 */
package com.landaren.astrolabe.memory_base.data

data class DebugMemoryInfo(val totalPss: Long, val dalvikPss: Long, val nativePss: Long, val graphicsPss: Long, val otherPss: Long)

data class DeviceMemoryInfo(val totalMemory: Long, val availableMemory: Long, val isLowMemory: Boolean)

data class VirtualMemoryInfo(val vmSize: Int, val vmPeak: Int, val vmRss: Int, val vmHwm: Int)

data class ProcStatus(val threads: Int, val virtualMemoryInfo: VirtualMemoryInfo)

/** Running figures over a period's samples. */
class TimeMemoryInfo {
    var javaHeapAvgUsed = 0L
    var javaHeapMaxUsed = 0L
    /**
     * Starts at Long.MAX_VALUE rather than 0 so a minimum taken against it is set by the first
     * sample; a period with no sample folded in still holds Long.MAX_VALUE, and pssMinUsed starts
     * the same way.
     */
    var javaHeapMinUsed = Long.MAX_VALUE
    var pssAvgUsed = 0L
    var pssMaxUsed = 0L
    var pssMinUsed = Long.MAX_VALUE
    var fdNum = 0
    var threadNum = 0
    var javaThreadNum = 0
}

/** One memory sample of the process. */
class MemoryInfo private constructor(builder: Builder) {
    /**
     * Each field is read from the builder once, at build, so later builder changes do not reach a
     * built MemoryInfo.
     */
    val javaHeapUsed = builder.javaHeapUsed
    val javaHeapFree = builder.javaHeapFree
    val javaHeapMax = builder.javaHeapMax
    val nativeHeapUsed = builder.nativeHeapUsed
    val nativeHeapFree = builder.nativeHeapFree
    val nativeHeapMax = builder.nativeHeapMax
    val fdNum = builder.fdNum
    val javaThreadNum = builder.javaThreadNum
    val threadNum = builder.threadNum
    val virtualMemoryInfo = builder.virtualMemoryInfo
    val debugMemoryInfo = builder.debugMemoryInfo
    val deviceMemoryInfo = builder.deviceMemoryInfo
    val pageName = builder.pageName

    /**
     * Fields left unset stay 0 or null; the nested infos may stay null, and MemoryPlugin's event
     * reports them as 0 or false.
     */
    class Builder {
        /**
         * Internal so MemoryInfo's constructor can read them; callers set them through the
         * chaining setters.
         */
        internal var javaHeapUsed = 0L
        internal var javaHeapFree = 0L
        internal var javaHeapMax = 0L
        internal var nativeHeapUsed = 0L
        internal var nativeHeapFree = 0L
        internal var nativeHeapMax = 0L
        internal var fdNum = 0
        internal var javaThreadNum = 0
        internal var threadNum = 0
        internal var virtualMemoryInfo: VirtualMemoryInfo? = null
        internal var debugMemoryInfo: DebugMemoryInfo? = null
        internal var deviceMemoryInfo: DeviceMemoryInfo? = null
        internal var pageName: String? = null

        fun setJavaHeapUsed(value: Long) = apply { javaHeapUsed = value }
        fun setJavaHeapFree(value: Long) = apply { javaHeapFree = value }
        fun setJavaHeapMax(value: Long) = apply { javaHeapMax = value }
        fun setNativeHeapUsed(value: Long) = apply { nativeHeapUsed = value }
        fun setNativeHeapFree(value: Long) = apply { nativeHeapFree = value }
        fun setNativeHeapMax(value: Long) = apply { nativeHeapMax = value }
        fun setFdNum(value: Int) = apply { fdNum = value }
        fun setJavaThreadNum(value: Int) = apply { javaThreadNum = value }
        fun setThreadNum(value: Int) = apply { threadNum = value }
        fun setVirtualMemoryInfo(value: VirtualMemoryInfo?) = apply { virtualMemoryInfo = value }
        fun setDebugMemoryInfo(value: DebugMemoryInfo?) = apply { debugMemoryInfo = value }
        fun setDeviceMemoryInfo(value: DeviceMemoryInfo?) = apply { deviceMemoryInfo = value }
        fun setPageName(value: String?) = apply { pageName = value }
        fun build() = MemoryInfo(this)
    }
}
