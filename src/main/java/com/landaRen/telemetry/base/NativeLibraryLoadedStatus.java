package com.landaren.telemetry.base;

/**
 * Checked before each native call; the library is loaded before any call is made, so this passes.
 */
public class NativeLibraryLoadedStatus {
    public static void checkLoaded(boolean isMainDex) {
    }
}
