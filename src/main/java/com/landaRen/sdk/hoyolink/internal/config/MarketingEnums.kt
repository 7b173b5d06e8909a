package com.landaren.sdk.hoyolink.internal.config

/** The marketing channels a player can come from, by the channel name the game is given. */
enum class MarketingChannel(val channelName: String) {
    KUAISHOU("kuaishou"),
    BILIBILI("bilibili"),
    TOUTIAO("toutiao")
}

/** The apps that can open the game, by the scheme name of their back link. */
enum class App(val schemeName: String?) {
    TOUTIAO("toutiao"),
    TOUTIAO_LITE("toutiaolite"),
    XIGUA_VIDEO("xigua"),
    DOUYIN("douyin"),
    DOUYIN_LITE("douyinlite"),
    HUOSHAN_VIDEO("huoshan"),
    BILIBILI("bilibili"),
    KUAI_SHOU("kuaishou"),
    KUAI_SHOW_LITE("kuaishoulite")
}
