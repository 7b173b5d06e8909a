/*
 * Reads app and system memory figures through Android's Debug and ActivityManager APIs and returns
 * them in megabytes. Any exception or error during a read yields INVALID_MEM_VALUE in both fields
 * instead of throwing.
 */
package com.landaRen.sdk.inner.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import com.torvinor.openapi.ComboApplication

/**
 * 跟内存相关的工具
 */
object MemTools {

    const val INVALID_MEM_VALUE = -1

    /**
     * 获取当前apk的内存信息
     */
    fun getAppMemInfo(): AppMemInfo {
        try {
            // java堆内存
            val debugMemoryInfo = Debug.MemoryInfo()
            Debug.getMemoryInfo(debugMemoryInfo)
            // The stat is a kilobyte string, so dividing by 1024 gives megabytes, for example
            // "204800" becomes 200; a missing or non-numeric value becomes 0.
            val javaAvailable = (debugMemoryInfo.getMemoryStat("summary.java-heap").toLongOrNull()
                ?: 0L) / 1024
            // apk 占用内存
            val apkMem = debugMemoryInfo.totalPss / 1024
            return AppMemInfo(apkMem, javaAvailable.toInt())
        } catch (e: Throwable) {
            return AppMemInfo(INVALID_MEM_VALUE, INVALID_MEM_VALUE)
        }
    }

    /**
     * 获取当前系统剩余可用内存
     */
    fun getSysMemInfo(): SysMemInfo {
        return try {
            // 可用内存以及阈值
            val activityManager =
                ComboApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            // availMem and threshold are in bytes, so 3221225472 bytes becomes 3072 MB.
            val availMem = memoryInfo.availMem / (1024 * 1024)
            val lowMem = memoryInfo.threshold / (1024 * 1024)
            SysMemInfo(availMem.toInt(), lowMem.toInt())
        } catch (e: Throwable) {
            SysMemInfo(INVALID_MEM_VALUE, INVALID_MEM_VALUE)
        }
    }
}
