/*
 * Lookup helpers that turn a plain string into a MarketingChannel or App enum entry by comparing
 * it against each entry's name field.
 */
package com.landaren.sdk.hoyolink.internal.config

internal object MarketingUtils {

    /**
     * Same mapping as the top-level getChannelInfo: exact, case-sensitive string comparison, with
     * null for any unknown name.
     */
    fun getChannelInfo(channelName: String): MarketingChannel? = when (channelName) {
        MarketingChannel.KUAISHOU.channelName -> MarketingChannel.KUAISHOU
        MarketingChannel.BILIBILI.channelName -> MarketingChannel.BILIBILI
        MarketingChannel.TOUTIAO.channelName -> MarketingChannel.TOUTIAO
        else -> null
    }

    /**
     * Branches are checked in the order listed, so if two entries shared a schemeName the earlier
     * one would win. A string matching none of the nine entries yields null.
     */
    fun getAppInfo(schemeName: String?): App? = when (schemeName) {
        App.TOUTIAO.schemeName -> App.TOUTIAO
        App.TOUTIAO_LITE.schemeName -> App.TOUTIAO_LITE
        App.XIGUA_VIDEO.schemeName -> App.XIGUA_VIDEO
        App.DOUYIN.schemeName -> App.DOUYIN
        App.DOUYIN_LITE.schemeName -> App.DOUYIN_LITE
        App.HUOSHAN_VIDEO.schemeName -> App.HUOSHAN_VIDEO
        App.BILIBILI.schemeName -> App.BILIBILI
        App.KUAI_SHOU.schemeName -> App.KUAI_SHOU
        App.KUAI_SHOW_LITE.schemeName -> App.KUAI_SHOW_LITE
        else -> null
    }
}
