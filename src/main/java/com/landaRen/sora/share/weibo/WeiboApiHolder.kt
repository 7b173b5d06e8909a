package com.landaren.sora.share.weibo

import com.sina.weibo.sdk.openapi.IWBAPI

/**
 * The Weibo API, registered once by WeiboPlatform and used by WeiboShareActivity.
 */
object WeiboApiHolder {
    var gWbApi: IWBAPI? = null
}
