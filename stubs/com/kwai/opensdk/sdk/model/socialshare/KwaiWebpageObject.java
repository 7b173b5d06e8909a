/* Stand-in for the Kwai (Kuaishou) open SDK (not served by Maven Central). */
package com.kwai.opensdk.sdk.model.socialshare;

public class KwaiWebpageObject {
    public String webpageUrl;
}
