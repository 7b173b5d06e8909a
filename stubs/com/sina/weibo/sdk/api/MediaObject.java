/* Stand-in for the Weibo share SDK (the served 11.11.1 lacks IWBAPI.isShareResult and openapi.SdkConfig, which the code calls). */
package com.sina.weibo.sdk.api;

public class MediaObject {
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;
    public String actionUrl;
}
