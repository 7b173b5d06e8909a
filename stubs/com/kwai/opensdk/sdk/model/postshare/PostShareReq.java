/* Stand-in for the Kwai (Kuaishou) open SDK (not served by Maven Central). */
package com.kwai.opensdk.sdk.model.postshare;

import com.kwai.opensdk.sdk.model.base.BaseReq;

public class PostShareReq extends BaseReq {
    public PostShareMediaInfo mediaInfo;

    public void setPlatformArray(String[] platforms) {
        platformArray = platforms;
    }
}
