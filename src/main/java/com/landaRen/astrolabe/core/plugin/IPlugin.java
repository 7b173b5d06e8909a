package com.landaren.astrolabe.core.plugin;

/**
 * What an APM event tells of the plugin that raised it.
 */
public interface IPlugin {
    String getNAME();

    int getID();

    String getVERSION();
}
