/* Stand-in for the Xiaohongshu share SDK (not served by Maven Central). */
package com.xingin.xhssharesdk.model.sharedata;

public class XhsImageResourceBean {
    public final String path;

    private XhsImageResourceBean(String path) {
        this.path = path;
    }

    /** A local file path or a content uri. */
    public static XhsImageResourceBean fromUrl(String path) {
        return new XhsImageResourceBean(path);
    }
}
