/*
 * Gathers device attributes for the SDK, mostly by passing ContextUtils.context to XDeviceUtils.
 * Each context-dependent getter checks that context first and returns a fixed fallback when it is
 * null instead of throwing. The fallbacks are the text "null" for resolutions, "unknown" or
 * "other" for names and network type, -99 for memory sizes, false for the emulator check and an
 * empty string for the fingerprint. CPU queries need no context and go straight to XDeviceUtils.
 */
package com.landaren.sdk.payplatform.utils

import com.landaren.platform.sdk.devicefp.cn.DeviceUniqueIdentifierCN
import com.landaren.platform.utilities.XDeviceUtils

/**
 * 设备工具类
 */
internal object DeviceUtils {

    /**
     * 获取屏幕分辨率X
     */
    fun getResolutionX(): String {
        val activity = ContextUtils.context
        // The width is returned as decimal text. A missing context gives the four-letter text
        // "null", not a Kotlin null.
        return activity?.let {
            XDeviceUtils.getScreenResolutionX(it).toString()
        } ?: "null"
    }

    /**
     * 获取屏幕分辨率Y
     */
    fun getResolutionY(): String {
        val activity = ContextUtils.context
        return activity?.let {
            XDeviceUtils.getScreenResolutionY(it).toString()
        } ?: "null"
    }

    /**
     * 获取deviceFp
     */
    fun getDeviceFP(): String {
        val activity = ContextUtils.context
        return if (activity != null) {
            // The context is only checked here and is not passed to obtain. Any Throwable from the
            // fingerprint library is logged and turned into an empty string.
            try {
                DeviceUniqueIdentifierCN.obtain().also {
                    LasionLog.v("get deviceFp :$it")
                }
            } catch (e: Throwable) {
                LasionLog.w("get deviceFp exception:", e)
                ""
            }
        } else {
            LasionLog.w("get deviceFp error,activity null")
            ""
        }
    }

    /**
     * 获取设备id
     */
    fun getDeviceId(): String {
        return ""
    }

    /**
     * 获取设备名称
     */
    fun getDeviceName(): String {
        val activity = ContextUtils.context
        return activity?.let {
            // Returns XDeviceUtils's name unchanged; "unknown" appears only when there is no
            // context.
            XDeviceUtils.getDeviceName(it)
        } ?: run {
            "unknown"
        }
    }

    /**
     * 获取运营商id
     */
    fun getOperatorType(): String {
        val activity = ContextUtils.context
        return activity?.let {
            XDeviceUtils.getOperatorType(it)
        } ?: run {
            "unknown"
        }
    }

    /**
     * 获取当前的3g,4g,5g,wifi...
     */
    fun getNetworkType(): String {
        val activity = ContextUtils.context
        return activity?.let {
            // "other" is the no-context fallback, so it can also stand for a context that was
            // missing rather than an unrecognised network.
            XDeviceUtils.getNetworkType(it)
        } ?: run {
            "other"
        }
    }

    /**
     * cpu 型号
     */
    fun getCpuModel(type: String = "hardware"): String {
        return XDeviceUtils.getCpuModel(type)
    }

    /**
     * cpu 核心数
     */
    fun getCpuCores(): Int {
        return XDeviceUtils.getCpuCores()
    }

    /**
     * 剩余可用内存
     */
    fun getRamSpaceRemaining(): Long {
        val activity = ContextUtils.context
        // -99 is returned when there is no context.
        return activity?.let {
            XDeviceUtils.getRamSpaceRemaining(it)
        } ?: run {
            -99L
        }
    }

    /**
     * 总内存空间
     */
    fun getTotalRamSpace(): Long {
        val activity = ContextUtils.context
        return activity?.let {
            XDeviceUtils.getTotalRamSpace(it)
        } ?: run {
            -99L
        }
    }

    /**
     * 是否是模拟器
     */
    fun isEmulator(): Boolean {
        val activity = ContextUtils.context
        return activity?.let {
            // XDeviceUtils.isEmulator returns a number. Any positive result counts as an emulator,
            // while zero or a negative value counts as a real device.
            XDeviceUtils.isEmulator(it) > 0
        } ?: run {
            false
        }
    }
}
