/*
 * Takes a snapshot of process and device memory and folds snapshots into running statistics.
 * getMemoryTotalInfo reads the Java heap from Runtime and the native heap from Debug. It reads
 * thread and virtual-memory counts from /proc/<pid>/status, PSS from a reused Debug.MemoryInfo,
 * and device RAM from ActivityManager, then builds a MemoryInfo. Each reader catches its own
 * errors and returns null or 0, so one failing source does not stop the others.
 * aggregateTimingMemory then merges a finished MemoryInfo into a TimeMemoryInfo accumulator.
 */
package com.landaren.astrolabe.memory_base.utils

import android.app.ActivityManager
import android.os.Debug
import android.os.Process
import android.util.Log

import com.landaren.astrolabe.memory_base.data.DebugMemoryInfo
import com.landaren.astrolabe.memory_base.data.DeviceMemoryInfo
import com.landaren.astrolabe.memory_base.data.MemoryInfo
import com.landaren.astrolabe.memory_base.data.ProcStatus
import com.landaren.astrolabe.memory_base.data.TimeMemoryInfo
import com.landaren.astrolabe.memory_base.data.VirtualMemoryInfo
import com.landaren.astrolabe.memory_base.track.MemoryTrackManager
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.DataUtils

import java.io.File

object MemoryUtils {

    /**
     * This object is reused across calls. Debug.getMemoryInfo overwrites its fields each time, so
     * values read from it belong only to the latest snapshot.
     */
    private val debugMemoryInfo = Debug.MemoryInfo()

    /**
     * 获取内存信息
     */
    fun getMemoryTotalInfo(): MemoryInfo {
        val runtime = Runtime.getRuntime()
        val javaHeapFree = runtime.freeMemory()
        // totalMemory is the heap the runtime has currently reserved, so subtracting the free part
        // gives the bytes in use.
        val javaHeapUsed = runtime.totalMemory() - javaHeapFree
        val procStatus = getProcStatus()
        val debugMemoryInfo = getDebugMemoryInfo()
        val deviceMemoryInfo = getDeviceMemoryInfo()
        val build = MemoryInfo.Builder()
        // If any setter throws, the failure is reported and the later setters are skipped, but
        // build() still runs with the fields set so far.
        runCatching {
            build.setJavaHeapUsed(javaHeapUsed)
                .setJavaHeapFree(javaHeapFree)
                .setJavaHeapMax(javaMaxMemory)
                .setNativeHeapUsed(Debug.getNativeHeapAllocatedSize())
                .setNativeHeapFree(Debug.getNativeHeapFreeSize())
                .setNativeHeapMax(Debug.getNativeHeapSize())
                .setFdNum(getFdNum())
                .setJavaThreadNum(getThreadCount())
                .setThreadNum(procStatus?.threads ?: 0)
                .setVirtualMemoryInfo(procStatus?.virtualMemoryInfo)
                .setDebugMemoryInfo(debugMemoryInfo)
                .setDeviceMemoryInfo(deviceMemoryInfo)
                .setPageName(BaseUtils.getCurrentActivityName())
        }.onFailure {
            MemoryTrackManager.report("memory_get_total_info", it)
        }
        return build.build()
    }

    private fun getProcStatus(): ProcStatus? {
        return try {
            var threads = 0
            var vmSize = 0
            var vmPeak = 0
            var vmRss = 0
            var vmHwm = 0
            // Lines look like "VmRSS:  123456 kB". The case-insensitive match picks the field and
            // extract keeps the number, so sizes stay in kilobytes. A field that is missing stays
            // 0.
            getProcFile("status").forEachLine {
                when {
                    it.contains("Threads", true) -> {
                        threads = extract(it)
                    }
                    it.contains("VmSize", true) -> {
                        vmSize = extract(it)
                    }
                    it.contains("VmPeak", true) -> {
                        vmPeak = extract(it)
                    }
                    it.contains("VmRSS", true) -> {
                        vmRss = extract(it)
                    }
                    it.contains("VmHWM", true) -> {
                        vmHwm = extract(it)
                    }
                    else -> Unit
                }
            }
            ProcStatus(
                threads, VirtualMemoryInfo(vmSize, vmPeak, vmRss, vmHwm)
            )
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }

    private fun getDebugMemoryInfo(): DebugMemoryInfo? {
        return try {
            val memoryInfo = debugMemoryInfo
            // PSS values in Debug.MemoryInfo are in kilobytes, and each one is converted to bytes
            // through DataUtils.kbToBytes.
            Debug.getMemoryInfo(memoryInfo)
            DebugMemoryInfo(
                totalPss = DataUtils.kbToBytes(memoryInfo.totalPss),
                dalvikPss = DataUtils.kbToBytes(memoryInfo.dalvikPss),
                nativePss = DataUtils.kbToBytes(memoryInfo.nativePss),
                graphicsPss = DataUtils.kbToBytes(getGraphicsPss(memoryInfo)),
                otherPss = DataUtils.kbToBytes(memoryInfo.otherPss),
            )
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }

    private fun getGraphicsPss(memoryInfo: Debug.MemoryInfo): Int {
        return try {
            // getMemoryStat returns the graphics total as a string in kilobytes. A missing or
            // non-numeric value gives 0.
            memoryInfo.getMemoryStat("summary.graphics").toIntOrNull() ?: 0
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            0
        }
    }

    private fun getDeviceMemoryInfo(): DeviceMemoryInfo? {
        return try {
            // Without an ActivityManager there is no device information, so null is returned
            // instead of an empty record.
            val activityManager = BaseUtils.getActivityManager() ?: return null
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            DeviceMemoryInfo(
                totalMemory = memoryInfo.totalMem,
                availableMemory = memoryInfo.availMem,
                isLowMemory = memoryInfo.lowMemory
            )
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }

    fun getFdNum(): Int {
        return try {
            // Each entry in /proc/<pid>/fd is one open descriptor. A null listing counts as 0.
            getProcFile("fd").listFiles()?.size ?: 0
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            0
        }
    }

    fun getThreadCount(): Int {
        return try {
            val rootGroup: ThreadGroup = Thread.currentThread().threadGroup ?: return 0
            var parent: ThreadGroup? = rootGroup
            var lastParent: ThreadGroup?
            do {
                lastParent = parent!!
                parent = parent.parent
            } while (parent != null)
            lastParent.activeCount()
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            0
        }
    }

    private fun getProcFile(file: String): File =
        File("/proc/${Process.myPid()}/$file")

    /**
     * maxMemory does not change while the process runs, so it is read once and cached.
     */
    private val javaMaxMemory by lazy { Runtime.getRuntime().maxMemory() }

    // Parses the first number in a /proc status line, 0 if none
    private val extract: (String) -> Int = {
        regex.find(it)?.value?.toIntOrNull() ?: 0
    }

    /**
     * This is declared after extract, but the lambda reads it only when called, which is after the
     * object is initialised.
     */
    private val regex = """\d+""".toRegex()

    fun aggregateTimingMemory(timingMemoryInfo: TimeMemoryInfo?, memoryInfo: MemoryInfo) {
        if (timingMemoryInfo == null) return
        try {
            // java
            val totalJava = memoryInfo.javaHeapUsed
            // The average is a running halving. With an average of 100 and a new value of 50 it
            // becomes (100+50)/2 = 75, so recent samples weigh more than older ones. A zero
            // average counts as no sample yet and takes the new value directly.
            if (timingMemoryInfo.javaHeapAvgUsed == 0L) {
                timingMemoryInfo.javaHeapAvgUsed = totalJava
            } else {
                timingMemoryInfo.javaHeapAvgUsed = (timingMemoryInfo.javaHeapAvgUsed + totalJava)
                timingMemoryInfo.javaHeapAvgUsed = timingMemoryInfo.javaHeapAvgUsed / 2
            }
            if (timingMemoryInfo.javaHeapMaxUsed < totalJava) {
                timingMemoryInfo.javaHeapMaxUsed = totalJava
            }
            // The minimum only moves down when it is greater than the current value, so its
            // starting value decides which values can be recorded.
            if (timingMemoryInfo.javaHeapMinUsed > totalJava) {
                timingMemoryInfo.javaHeapMinUsed = totalJava
            }
            // Debug.MemoryInfo
            val totalPss = memoryInfo.debugMemoryInfo?.totalPss
            // PSS statistics update only when debug info was read. A null snapshot leaves them
            // unchanged.
            if (totalPss != null) {
                if (timingMemoryInfo.pssAvgUsed == 0L) {
                    timingMemoryInfo.pssAvgUsed = totalPss
                } else {
                    timingMemoryInfo.pssAvgUsed = (timingMemoryInfo.pssAvgUsed + totalPss)
                    timingMemoryInfo.pssAvgUsed = timingMemoryInfo.pssAvgUsed / 2
                }
                if (timingMemoryInfo.pssMaxUsed < totalPss) {
                    timingMemoryInfo.pssMaxUsed = totalPss
                }
                if (timingMemoryInfo.pssMinUsed > totalPss) {
                    timingMemoryInfo.pssMinUsed = totalPss
                }
            }
            // thread
            timingMemoryInfo.fdNum = memoryInfo.fdNum
            timingMemoryInfo.threadNum = memoryInfo.threadNum
            timingMemoryInfo.javaThreadNum = memoryInfo.javaThreadNum
        } catch (t: Throwable) {
            Log.e("BaseUtils", "Throwable:$t")
        }
    }
}
