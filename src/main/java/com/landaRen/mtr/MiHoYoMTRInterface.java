/*
 * Static bindings to a native library that loads once, when the class first initialises, so a
 * missing library makes the first use of the class throw. A task starts with an id from
 * RequestMTRTaskID or RequestUrlUsageTaskID, and the matching Sync and Stop calls take that same
 * id.
 */
package com.landaren.mtr;

/**
 * The native MTR library: route traces and URL checks run synchronously on the caller's thread.
 */
public class MiHoYoMTRInterface {
    static {
        // Runs before any native method can be reached, so every method here depends on it.
        System.loadLibrary("mtr");
    }

    public static native void EnableDebugLogger(boolean bEnable);

    public static native void SetMTRConfig(String strConfig);

    public static native void SetUrlCheckConfig(String strUserConfig);

    public static native int RequestMTRTaskID();

    public static native String DoMTRSync(int nTaskID, String strHost, int nTimeIntervalMillisec, int nMTRCount,
            float fTimeoutMillisec, int nAbortTimeoutCount, int nMaxTTL);

    public static native void StopMTRTask(int nTaskID);

    public static native int RequestUrlUsageTaskID();

    public static native String CheckUrlUsageSync(int nTaskID, String strUrl, String strDestIP, int nTimeIntervalMillisec,
            int nCount, float fTimeoutMillisec, int nAbortTimeoutCount, boolean bCheckAllIP);

    public static native void StopUrlUsageTask(int nTaskID);
}
