/*
 * Keeps one ThreadPoolExecutor per string tag inside a singleton and creates it the first time
 * that tag is used. Each pool has 2 core threads, at most twice the CPU count plus one threads,
 * and a 64-slot queue. Idle threads, core threads included, end after 3 seconds. exitThreadPool
 * shuts a pool down and drops it, so a later call with the same tag gets a new pool.
 */
package com.landaren.astrolabe.utils

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 线程池工具类
 */
class ThreadPoolManager private constructor() {
    private var threadPoolMap =
        HashMap<String, ThreadPoolExecutor?>()
    private val corePoolSize = 2
    private val keepAliveTime = 3L
    private val blockingQueueSize = 64

    /**
     * Synchronized so that two first calls with the same tag share a single pool.
     */
    @Synchronized
    private fun getThreadPool(tag: String): ThreadPoolExecutor? {
        var threadPool = threadPoolMap[tag]
        if (threadPool == null) {
            threadPool =
                ThreadPoolExecutor(
                    corePoolSize,
                    MAXIMUM_POOL_SIZE,
                    keepAliveTime,
                    TimeUnit.SECONDS,
                    ArrayBlockingQueue(blockingQueueSize),
                    Executors.defaultThreadFactory()
                )
            //允许核心线程超时
            threadPool.allowCoreThreadTimeOut(true)
            threadPoolMap[tag] = threadPool
        }
        return threadPool
    }

    /**
     * Only takes the task out of the waiting queue; a task that is already running is not
     * affected.
     */
    fun removeTask(tag: String, runnable: Runnable) {
        val threadPool = getThreadPool(tag)
        threadPool?.queue?.remove(runnable)
    }

    /**
     * When the queue is full and all threads are busy, the default policy makes execute throw
     * RejectedExecutionException.
     */
    fun addTask(tag: String, runnable: Runnable) {
        val tp: ThreadPoolExecutor? = getThreadPool(tag)
        tp!!.execute(runnable)
    }

    fun clear(tag: String) {
        val tp: ThreadPoolExecutor? = getThreadPool(tag)
        tp!!.queue?.clear()
    }

    @Synchronized
    fun exitThreadPool(tag: String) {
        threadPoolMap[tag]?.shutdownNow()
        threadPoolMap.remove(tag)
    }

    companion object {
        // 获取 CPU 的核心数
        private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
        /**
         * For example, 4 cores give 9 threads at most.
         */
        private val MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1
        val instance: ThreadPoolManager
            get() = SingleHolder.SINGLE_HOLDER
    }

    object SingleHolder {
        val SINGLE_HOLDER = ThreadPoolManager()
    }
}
