/*
 * Bit flags that turn a web view's fade and loading animations on or off, with a test for each
 * bit. Helpers give how many milliseconds of each fixed-length animation remain after a start time
 * taken from System.currentTimeMillis.
 */
package com.torvinor.support.basewebview

object WebViewAnimOptions {

    /** 除两个动画都没有 */
    const val animOptionNone = 0

    /** 只开启淡入淡出动画 */
    const val animOptionFadeInOut = 1 shl 0

    /** 只开启loading动画 */
    const val animOptionLoading = 1 shl 1

    /** 开启全部动画 */
    const val animOptionAll = animOptionFadeInOut or animOptionLoading

    /** 判断是否开启淡入淡出动画 */
    fun hasFadeInOutAnim(animOption: Int): Boolean {
        // Infix and binds tighter than !=, so the flag is masked first; animOptionAll (3) and 1 is
        // 1, which is not 0.
        return animOption and animOptionFadeInOut != animOptionNone
    }

    /** 判断是否开启加载动画 */
    fun hasLoadingAnim(animOption: Int): Boolean {
        return animOption and animOptionLoading != animOptionNone
    }

    /** 淡入动画时长 */
    const val fadeInDuration = 250L
    fun fadeInOffsetTime(fadeInStartTime: Long): Long {
        val offsetTime = System.currentTimeMillis() - fadeInStartTime
        return when {
            offsetTime < 0 -> fadeInDuration
            // If started 100 ms ago, 250 - 100 = 150 ms remain. A start time in the future gives
            // the full duration, and anything older than 250 ms gives 0.
            offsetTime in 0..fadeInDuration -> fadeInDuration - offsetTime
            else -> 0
        }
    }

    /** loading动画时长 */
    const val loadingDuration = 170L
    fun loadingOffsetTime(loadingStartTime: Long): Long {
        val offsetTime = System.currentTimeMillis() - loadingStartTime
        return when {
            offsetTime < 0 -> loadingDuration
            offsetTime in 0..loadingDuration -> loadingDuration - offsetTime
            else -> 0
        }
    }

}
