package com.torvinor.support.base;

/**
 * The SDK's base state: whether its start has run (ComboApplication.init sets it).
 */
public class BaseInfo {
    private static final BaseInfo INSTANCE = new BaseInfo();

    private volatile boolean init;

    public static BaseInfo getInstance() {
        return INSTANCE;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }
}
