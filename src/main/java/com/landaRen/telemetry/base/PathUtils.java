package com.landaren.telemetry.base;

/**
 * Names the library's private data directory (the data and cache directories take this suffix).
 */
public class PathUtils {
    private static String sDataDirectorySuffix;
    private static String sCacheSubDirectory;

    public static void setPrivateDataDirectorySuffix(String suffix, String cacheSubDir) {
        sDataDirectorySuffix = suffix;
        sCacheSubDirectory = cacheSubDir;
    }
}
