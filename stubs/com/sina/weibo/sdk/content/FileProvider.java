/* Stand-in for the Weibo share SDK's own file provider (authority <package>.wbsdk.fileprovider). */
package com.sina.weibo.sdk.content;

public class FileProvider extends androidx.core.content.FileProvider {
}
