package com.landaren.astrolabe.gamelog_plugin

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * 游戏 Log 上报去重缓存。
 *
 * 在 TTL 时间窗口内，相同堆栈只上报一次；
 * 对被去重的事件计数，并在下一次成功上报时随带上一次的 triggerCount（累计次数）。
 *
 * 设计要点：
 * - 线程安全：公开方法内部使用单一锁保护
 * - 非 SortedMap：TTL 检查在入口判断，不依赖顺序偏好
 */
internal class GameLogDedupCache {

    private val lock = Any()
    /**
     * The map keeps insertion order, so resetting a window does not move an entry. When the 2049th
     * key arrives, the oldest key is evicted, its pending hitCount is lost, and its next
     * occurrence is treated as new.
     */
    private val map = object : LinkedHashMap<String, Entry>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean {
            // 超过上限时按插入顺序淘汰最早的条目
            return size > MAX_ENTRIES
        }
    }

    /**
     * 去重检查的返回结果。
     *
     * @param shouldReport 是否应当上报本次事件
     * @param triggerCount 本次上报应携带的累计触发次数；不上报或跳过去重时为 0
     */
    data class DedupResult(val shouldReport: Boolean, val triggerCount: Int)

    private class Entry(
        var insertTimeNanos: Long,
        var hitCount: Int = 0
    )

    /**
     * 检查当前堆栈是否应当上报，并更新内部状态。
     *
     * 入口处直接判断 TTL 过期并重置，不依赖 LinkedHashMap 的访问顺序，
     * 因此同一 key 在窗口内连续命中时 hitCount 能持续累加。
     *
     * @param stackTrace 当前事件的 StackTrace
     * @param ttlMinutes 本次使用的去重 TTL；<= 0 表示跳过去重
     * @return 去重决策结果；若 ttl <= 0 或无法计算 key，视为快速放行
     */
    fun checkDedup(stackTrace: String, ttlMinutes: Int): DedupResult {
        // 使用调用方传入的本次 TTL，而非缓存存储值
        // 0 或负数表示无需去重，直接放行
        if (ttlMinutes <= 0) {
            // A triggerCount of 0 makes GameLogEvent omit TriggerCount.
            return DedupResult(shouldReport = true, triggerCount = 0)
        }
        if (stackTrace.isEmpty()) {
            return DedupResult(shouldReport = true, triggerCount = 0)
        }
        /**
         * Null only when MD5 is unavailable on this thread. The event is then reported without
         * dedup.
         */
        val key = computeKey(stackTrace) ?: return DedupResult(shouldReport = true, triggerCount = 0)
        /**
         * nanoTime is monotonic, so wall-clock changes cannot shorten or extend a window.
         */
        val now = System.nanoTime()
        /**
         * TTLs above the cap use Long.MAX_VALUE, so the window effectively never expires.
         */
        val nanos = if (ttlMinutes > MAX_SAFE_TTL_MINUTES) Long.MAX_VALUE
        else TimeUnit.MINUTES.toNanos(ttlMinutes.toLong())

        /**
         * The key is computed outside the lock because the digest and builder are thread-local.
         */
        synchronized(lock) {
            val entry = map[key]

            if (entry == null) {
                // 未命中：首次出现，记录并放行，触发次数为 1
                map[key] = Entry(insertTimeNanos = now, hitCount = 0)
                return DedupResult(shouldReport = true, triggerCount = 1)
            }

            // 入口判断：窗口已过期（已过时长 >= TTL）
            if (now - entry.insertTimeNanos >= nanos) {
                // 过期时累加本次命中，作为本次上报的触发次数返回，并重置窗口
                val finalCount = entry.hitCount + 1
                entry.insertTimeNanos = now
                entry.hitCount = 0
                // Example: the first report carries 1. Three suppressed hits then follow inside
                // the window. The first call after expiry reports 3 + 1 = 4 and starts a new
                // window.
                return DedupResult(shouldReport = true, triggerCount = kotlin.math.max(1, finalCount))
            } else {
                // 窗口内：去重（不上报），并增加命中次数
                entry.hitCount++
                return DedupResult(shouldReport = false, triggerCount = 0)
            }
        }
    }

    /**
     * 从 StackTrace 内容计算 key（MD5）。
     *
     * 使用 ThreadLocal 缓存 MessageDigest，避免每次检查都新建 MD5 实例。
     *
     * Key 由前 N 行内容（限制单行及总长度）拼接后计算 MD5。
     */
    internal fun computeKey(stackTrace: String): String? {
        // 去重 hash 只覆盖前 N 行
        val sb = sbThreadLocal.get()
        // This builder is shared with bytesToHex. It must be turned into a String before the hex
        // conversion clears it.
        sb!!.setLength(0)
        var count = 0
        var start = 0
        val len = stackTrace.length

        // Length is checked before each line is appended, so the input can reach 2047 + 1 + 512 =
        // 2560 chars.
        while (start < len && count < MAX_LINES_TO_HASH && sb.length < MAX_HASH_TOTAL_LENGTH) {
            val idx = stackTrace.indexOf('\n', start)
            var end = if (idx == -1) len else idx
            // 限制单行最大长度，避免在 sb 中追加超大单行
            if (end - start > MAX_HASH_LINE_LENGTH) {
                // Only the first 512 chars of a long line count. The rest is skipped because start
                // jumps past the newline.
                end = start + MAX_HASH_LINE_LENGTH
            }
            // 兼容 CRLF 等 Windows 行尾：若当前行以 '\r' 结尾，在写入 hash 时裁掉该字符，
            // 以便生成 key 时不受平台换行差异影响
            if (idx != -1 && end == idx && end > start && stackTrace[end - 1] == '\r') {
                end -= 1
            }
            // Separators only go between lines, so "a\n" and "a" hash to the same key.
            if (count > 0) {
                sb.append('\n')
            }
            sb.append(stackTrace, start, end)
            count++
            if (idx == -1) break
            start = idx + 1
        }

        val md = md5ThreadLocal.get()
        if (md == null) {
            // 理论上不会发生；但如果发生，则降级为不使用去重 key（视为放行）
            return null
        }
        md.reset()
        val bytes = md.digest(sb.toString().toByteArray(Charsets.UTF_8))
        // 用同一个 StringBuilder 生成 hex，避免额外分配
        return bytesToHex(bytes)
    }

    /**
     * 将字节数组转换为 16 进制字符串，复用 ThreadLocal 的 StringBuilder 减少分配。
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val sb = sbThreadLocal.get()
        sb!!.setLength(0)
        for (b in bytes) {
            // Masking avoids sign extension: byte -1 becomes 255, which is written as "ff". 16 MD5
            // bytes give 32 hex chars.
            val v = b.toInt() and 0xFF
            sb.append(HEX_CHARS[v ushr 4])
            sb.append(HEX_CHARS[v and 0x0F])
        }
        return sb.toString()
    }

    companion object {
        /** 最大缓存条目数（FIFO 淘汰） */
        const val MAX_ENTRIES = 2048

        /**
         * 参与哈希的最大行数（前 N 行）。
         * StackTrace 前缀相同视为同一条，无需全文哈希。
         */
        private const val MAX_LINES_TO_HASH = 5

        /**
         * 参与哈希的单行最大长度（UTF-16 长度）。
         * 防止少量超长单行把 StringBuilder 推到非常大的长度，再一次性拼进 MD5。
         */
        private const val MAX_HASH_LINE_LENGTH = 512

        /**
         * 参与哈希的总字符数上限（UTF-16 长度），达到后不再追加新行。
         */
        private const val MAX_HASH_TOTAL_LENGTH = 2048

        /** 安全 TTL 上限（分钟），超过此值按永久处理 */
        private const val MAX_SAFE_TTL_MINUTES = 100_000

        private val HEX_CHARS = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        )

        /**
         * 复用 MessageDigest 实例，避免在同一线程内频繁创建。
         */
        private val md5ThreadLocal = object : ThreadLocal<MessageDigest?>() {
            // A null result is stored for this thread and is not retried, so dedup stays off on
            // that thread.
            override fun initialValue(): MessageDigest? {
                return try {
                    MessageDigest.getInstance("MD5")
                } catch (e: NoSuchAlgorithmException) {
                    // 极端情况下降级为 null，由调用方跳过去重
                    null
                }
            }
        }

        /**
         * 复用 StringBuilder 用于拼接 MD5 输入、以及转换 16 进制 key。
         * 按线程复用，无需额外同步；容量不足时 StringBuilder 自动增长，不影响正确性。
         */
        private val sbThreadLocal = object : ThreadLocal<StringBuilder?>() {
            override fun initialValue(): StringBuilder {
                // 初始容量：5 行 * 每行上限 = 2560
                return StringBuilder(MAX_LINES_TO_HASH * MAX_HASH_LINE_LENGTH)
            }
        }
    }
}
