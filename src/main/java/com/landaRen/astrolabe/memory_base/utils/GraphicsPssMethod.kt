package com.landaren.astrolabe.memory_base.utils

import android.os.Debug

import java.lang.reflect.Method

/**
 * Sums the private clean and private dirty sizes of the given "other" memory
 * categories of a Debug.MemoryInfo, read via reflection.
 */
private class GraphicsPssMethod(
    private val otherPrivateClean: Method,
    private val memoryInfo: Debug.MemoryInfo,
    private val otherPrivateDirty: Method
) : (IntArray) -> Int {
    /**
     * Each index is passed to both reflected getters. An empty array gives 0, and failures thrown
     * by invoke propagate to the caller.
     */
    override fun invoke(others: IntArray): Int {
        var sum = 0
        for (o in others) {
            sum += (otherPrivateClean.invoke(memoryInfo, o) as Int)
                .plus(otherPrivateDirty.invoke(memoryInfo, o) as Int)
        }
        return sum
    }
}
