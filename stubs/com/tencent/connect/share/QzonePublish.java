/* Stand-in for the Tencent QQ open SDK (not served by Maven Central). */
package com.tencent.connect.share;

public class QzonePublish {
    public static final String PUBLISH_TO_QZONE_KEY_TYPE = "req_type";
    public static final int PUBLISH_TO_QZONE_TYPE_PUBLISHMOOD = 3;
    public static final String PUBLISH_TO_QZONE_SUMMARY = "summary";
    public static final String PUBLISH_TO_QZONE_IMAGE_URL = "imageUrl";
}
