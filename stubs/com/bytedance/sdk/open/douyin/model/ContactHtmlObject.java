/* Stand-in for the Douyin open SDK (not served by Maven Central). */
package com.bytedance.sdk.open.douyin.model;

public class ContactHtmlObject {
    public String html;
    public String discription;
    public String title;
    public String thumbUrl;
}
