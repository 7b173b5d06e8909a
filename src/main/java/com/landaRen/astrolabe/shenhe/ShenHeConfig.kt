package com.landaren.astrolabe.shenhe

import java.util.concurrent.TimeUnit

/**
 * How one business's reports are batched: where they go, how many make a batch, how long a
 * report waits for its batch, how many are kept and for how long.
 */
class ShenHeConfig private constructor(builder: Builder) {
    val area = builder.area
    val shenheReportSizeLimit = builder.shenheReportSizeLimit
    val reportUrl = builder.reportUrl
    val dbMaxCount = builder.dbMaxCount
    val reportSize = builder.reportSize
    val memoryCacheSize = builder.memoryCacheSize
    val timeInterval = builder.timeInterval
    val expiredTime = builder.expiredTime

    class Builder {
        internal var area = ""
        internal var shenheReportSizeLimit = false
        internal var reportUrl = ""
        internal var dbMaxCount = 2000
        internal var reportSize = 10
        internal var memoryCacheSize = 30
        internal var timeInterval = 6000L
        internal var expiredTime = 7L to TimeUnit.DAYS

        fun setArea(area: String) = apply { this.area = area }
        fun setShenheReportSizeLimit(limit: Boolean) = apply { shenheReportSizeLimit = limit }
        fun setReportUrl(url: String) = apply { reportUrl = url }
        fun setDbMaxCount(count: Int) = apply { dbMaxCount = count }
        fun setReportSize(size: Int) = apply { reportSize = size }
        fun setMemoryCacheSize(size: Int) = apply { memoryCacheSize = size }
        fun setTimeInterval(ms: Long) = apply { timeInterval = ms }
        fun setExpiredTime(time: Pair<Long, TimeUnit>) = apply { expiredTime = time }
        fun build() = ShenHeConfig(this)
    }
}
