/* Stand-in for the OSS client SDK (not served): the answer to one part, its ETag. */
package com.alibaba.sdk.android.oss.model;

public class UploadPartResult {
    private final String eTag;

    public UploadPartResult(String eTag) {
        this.eTag = eTag;
    }

    public String getETag() {
        return eTag;
    }
}
