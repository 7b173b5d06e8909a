/*
 * Maps a marketing channel name to its matching MarketingChannel entry, or null when none matches.
 */
package com.landaren.sdk.hoyolink.internal.config

fun getChannelInfo(channelName: String): MarketingChannel? = when (channelName) {
    MarketingChannel.KUAISHOU.channelName -> MarketingChannel.KUAISHOU
    MarketingChannel.BILIBILI.channelName -> MarketingChannel.BILIBILI
    MarketingChannel.TOUTIAO.channelName -> MarketingChannel.TOUTIAO
    else -> null
}
