package com.torvinor.module.ua;

import com.landaren.combo.config.ConfigCenter;
import com.landaren.combo.info.SDKInfo;

/**
 * The env, language and app id the agreement pages and the agreement cache are for. They start as the SDK's own
 * and follow the engine's set_env / set_language.
 */
public class UAContext {
    public static int env = ConfigCenter.INSTANCE.currentConfig().getEnv();
    public static String language = SDKInfo.INSTANCE.getCallerInfo().getLanguage();
    private static String appId = SDKInfo.INSTANCE.getEnvInfo().getAppId();

    public static Object getEnv() {
        return env;
    }

    public static void setEnv(int value) {
        env = value;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setLanguage(String value) {
        language = value;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String value) {
        appId = value;
    }
}
