package com.landaren.sora.share.weixin.bypass

/**
 * WeChat chat share through the app's share screen (identity "16").
 */
class WeiXinBypassFriendPlatform : WeiXinBypassBasePlatform()
