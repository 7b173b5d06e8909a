/* Stand-in for the Douyin open SDK (not served by Maven Central). */
package com.bytedance.sdk.open.aweme.common.model;

import com.bytedance.sdk.open.aweme.base.MediaContent;

public class BaseReq {
    public MediaContent mMediaContent;
    public String callerLocalEntry;
}
