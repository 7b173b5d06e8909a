/* Stand-in for the Xiaohongshu share SDK (not served by Maven Central). */
package com.xingin.xhssharesdk.model.sharedata;

public class XhsNote {
    public String title;
    public String content;
    public XhsImageInfo imageInfo;
}
