/* Stand-in for the Xiaohongshu share SDK (not served by Maven Central). */
package com.xingin.xhssharesdk.model.config;

/**
 * Only fileProviderAuthority is read here (by XhsShareSdk); the other flags have no effect.
 */
public class XhsShareGlobalConfig {
    public boolean enableLog;
    public String fileProviderAuthority;
    public boolean clearCacheWhenShareComplete;
    public boolean needRegisterReceiverWithOutsideActivity;

    public XhsShareGlobalConfig setEnableLog(boolean enable) {
        enableLog = enable;
        return this;
    }

    public XhsShareGlobalConfig setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority;
        return this;
    }

    public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean clear) {
        clearCacheWhenShareComplete = clear;
        return this;
    }

    public XhsShareGlobalConfig setNeedRegisterReceiverWithOutsideActivity(boolean need) {
        needRegisterReceiverWithOutsideActivity = need;
        return this;
    }
}
