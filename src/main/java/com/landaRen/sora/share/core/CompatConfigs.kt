package com.landaren.sora.share.core

/**
 * The raw compat config for the Twitter platform (box config key share_twitter_compat_config).
 */
object TwitterCompatConfig {
    var raw: String? = null
        private set

    fun setRawConfig(raw: String?) {
        this.raw = raw
    }
}

/**
 * The raw compat config for the Pinterest platform (box config key share_pinterest_compat_config).
 */
object PinterestCompatConfig {
    var raw: String? = null
        private set

    fun setRawConfig(raw: String?) {
        this.raw = raw
    }
}
