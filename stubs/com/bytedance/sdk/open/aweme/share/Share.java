/* Stand-in for the Douyin open SDK (not served by Maven Central). */
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.common.model.BaseReq;

import java.util.ArrayList;

public class Share {
    public static class Request extends BaseReq {
        public ArrayList<String> mHashTagList;
    }
}
