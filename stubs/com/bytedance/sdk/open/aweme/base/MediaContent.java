/* Stand-in for the Douyin open SDK (not served by Maven Central). */
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public ImageObject mMediaObject;
}
