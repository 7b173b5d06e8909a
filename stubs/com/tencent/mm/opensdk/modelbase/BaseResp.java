/* Stand-in for the WeChat OpenSDK's answer base (see openapi/WXAPIFactory): 0 done, -2 cancelled. */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public int errCode;
    public String errStr;
}
