/* Stand-in for the Douyin open SDK (not served by Maven Central). */
package com.bytedance.sdk.open.aweme.common.model;

public class BaseResp {
    public static final int OK = 0;
    public static final int CANCEL = -2;
    public int errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return errorCode == OK;
    }

    public boolean isCancel() {
        return errorCode == CANCEL;
    }
}
