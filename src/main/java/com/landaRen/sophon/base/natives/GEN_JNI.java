package com.landaren.sophon.base.natives;

/**
 * The native entry points of the sophon library, one per Natives method; SophonImplJni forwards
 * to them. TESTING_ENABLED lets a test install a mock, REQUIRE_MOCK makes a missing mock an error.
 */
public class GEN_JNI {
    public static boolean TESTING_ENABLED;
    public static boolean REQUIRE_MOCK;

    public static native void com_landaren_sophon_SophonImpl_nativeInitEnv(String appPath, long port, long loglevel);

    public static native void com_landaren_sophon_SophonImpl_nativeSetConfig(String configStr);

    public static native String com_landaren_sophon_SophonImpl_nativeSetDownloadList(String dataStr, String groupId);

    public static native String com_landaren_sophon_SophonImpl_nativeSetUploadList(String dataStr, String groupId);

    public static native void com_landaren_sophon_SophonImpl_nativeCancel(String groupId);

    public static native void com_landaren_sophon_SophonImpl_nativeReportToKibana(String jsonStr);

    public static native void com_landaren_sophon_SophonImpl_nativeReportToLogUpload(String jsonStr);

    public static native void com_landaren_sophon_SophonImpl_cancelUpload(String groupId);
}
