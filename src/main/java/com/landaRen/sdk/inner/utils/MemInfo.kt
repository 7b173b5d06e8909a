package com.landaRen.sdk.inner.utils

/** The app's memory in MB: its PSS and its Java heap in use; -1 when unknown. */
data class AppMemInfo(val apkMem: Int, val javaHeap: Int)

/** The system's memory in MB: available, and the low-memory line; -1 when unknown. */
data class SysMemInfo(val sysAvailMem: Int, val lowMemRuntimeMemLimit: Int)
