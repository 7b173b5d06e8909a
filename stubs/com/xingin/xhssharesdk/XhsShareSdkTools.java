/* Stand-in for the Xiaohongshu share SDK (not served by Maven Central). */
package com.xingin.xhssharesdk;

import android.content.Context;

import device.TargetApp;

public class XhsShareSdkTools {
    public static final String PACKAGE = "com.xingin.xhs";

    public static boolean isXhsInstalled(Context context) {
        return TargetApp.installed(context, PACKAGE) != null;
    }
}
