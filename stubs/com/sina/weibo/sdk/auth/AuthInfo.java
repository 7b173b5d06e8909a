/* Stand-in for the Weibo share SDK (the served 11.11.1 lacks IWBAPI.isShareResult and openapi.SdkConfig, which the code calls). */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    private final String appKey;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
