package com.landaren.astrolabe.utils

object DataUtils {
    fun kbToBytes(kb: Int): Long = kb * 1024L
}

/** The device's clock in milliseconds, as reports give their local time. */
fun getLocalTimestamp(): Long = System.currentTimeMillis()
