package com.landaren.astrolabe.shenhe

import android.content.Context
import com.landaren.astrolabe.core.event.ApmHttp
import com.landaren.astrolabe.log.log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The batched report channel: each business queues its reports (at most dbMaxCount, the oldest
 * dropped); a batch of up to reportSize is posted as one JSON array to the business's report url
 * when the batch is full, when a report is of high priority, or timeInterval after the first
 * queued report. Reports that could not be sent wait for the next batch until they expire.
 */
class ShenHeManager private constructor() {
    companion object {
        private const val TAG = "ShenHeManager"
        private val instance = ShenHeManager()

        @JvmStatic
        fun getInstance() = instance
    }

    private class Item(val json: String, val time: Long)

    private class Channel(val config: ShenHeConfig) {
        val queue = ArrayDeque<Item>()
        var scheduled = false
    }

    private val channels = ConcurrentHashMap<String, Channel>()
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "shenhe").apply { isDaemon = true } }

    fun add(context: Context, businessId: String, config: ShenHeConfig) {
        channels[businessId] = Channel(config)
    }

    fun report(businessId: String, json: String, highPriority: Boolean) {
        val channel = channels[businessId] ?: run {
            log.w(TAG, "report: business $businessId not added")
            return
        }
        synchronized(channel) {
            channel.queue.addLast(Item(json, System.currentTimeMillis()))
            while (channel.queue.size > channel.config.dbMaxCount) channel.queue.removeFirst()
            if (highPriority || channel.queue.size >= channel.config.reportSize) {
                executor.execute { flush(channel) }
            } else if (!channel.scheduled) {
                channel.scheduled = true
                executor.schedule({ flush(channel) }, channel.config.timeInterval, TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun flush(channel: Channel) {
        val config = channel.config
        while (true) {
            val batch = synchronized(channel) {
                channel.scheduled = false
                val oldest = System.currentTimeMillis() - config.expiredTime.second.toMillis(config.expiredTime.first)
                channel.queue.removeAll { it.time < oldest }
                List(minOf(config.reportSize, channel.queue.size)) { channel.queue.removeFirst() }
            }
            if (batch.isEmpty()) return
            val body = batch.joinToString(",", "[", "]") { it.json }
            if (!ApmHttp.post(config.reportUrl, body.toByteArray())) {
                synchronized(channel) { batch.asReversed().forEach { channel.queue.addFirst(it) } }
                return
            }
        }
    }
}
