/* Stand-in for the Weibo share SDK (the served 11.11.1 lacks IWBAPI.isShareResult and openapi.SdkConfig, which the code calls). */
package com.sina.weibo.sdk.openapi;

public class SdkConfig {
    private boolean userAgree;
    private boolean userAgreeWifiInfo;

    public void setUserAgree(boolean agree) {
        userAgree = agree;
    }

    public void setUserAgreeWifiInfo(boolean agree) {
        userAgreeWifiInfo = agree;
    }
}
