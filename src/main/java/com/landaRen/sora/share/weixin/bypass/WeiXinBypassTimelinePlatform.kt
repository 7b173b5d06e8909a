package com.landaren.sora.share.weixin.bypass

/**
 * WeChat moments share through the app's timeline screen.
 */
class WeiXinBypassTimelinePlatform : WeiXinBypassBasePlatform() {
    override fun identity(): String = "17"
}
