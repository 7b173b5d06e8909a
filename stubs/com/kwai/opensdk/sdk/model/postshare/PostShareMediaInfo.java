/* Stand-in for the Kwai (Kuaishou) open SDK (not served by Maven Central). */
package com.kwai.opensdk.sdk.model.postshare;

import java.util.List;

public class PostShareMediaInfo {
    public List<String> mMultiMediaAssets;
}
