/* Stand-in for the Kwai (Kuaishou) open SDK (not served by Maven Central). */
package com.kwai.opensdk.sdk.model.postshare;

public class SinglePictureEdit {
    public static class Req extends PostShareReq {
    }
}
