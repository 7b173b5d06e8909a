package com.landaren.astrolabe.core.plugin;

import android.content.Context;

import com.landaren.astrolabe.core.info.ACCBaseConfig;

/**
 * An APM plugin. Astrolabe.init hands it the context and its box config, then calls init and start.
 */
public abstract class BasePlugin<T extends ACCBaseConfig> implements IPlugin {
    private Context context;
    private T accConfig;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public T getAccConfig() {
        return accConfig;
    }

    public void setAccConfig(T accConfig) {
        this.accConfig = accConfig;
    }

    public abstract void init();

    public abstract void start();

    public abstract void stop();

    public abstract void destroy();

    public abstract T parseInitACCConfigData(Object data);
}
