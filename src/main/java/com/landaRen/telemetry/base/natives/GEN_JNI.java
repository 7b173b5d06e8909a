package com.landaren.telemetry.base.natives;

/**
 * The native entry points of the telemetry library, one per Natives method; TelemetryImplJni and
 * TelemetryUrlFetcherImplJni forward to them. TESTING_ENABLED lets a test install a mock,
 * REQUIRE_MOCK makes a missing mock an error.
 */
public class GEN_JNI {
    public static boolean TESTING_ENABLED;
    public static boolean REQUIRE_MOCK;

    public static native void com_landaren_telemetry_TelemetryImpl_nativeInitEnv(long logLevel, long logDest);

    public static native void com_landaren_telemetry_TelemetryImpl_nativeSetConfig(String yamlStr);

    public static native void com_landaren_telemetry_TelemetryImpl_nativeStartKibanaService(String yamlStr);

    public static native void com_landaren_telemetry_TelemetryImpl_nativeStopKibanaService(String yamlStr);

    public static native void com_landaren_telemetry_TelemetryImpl_nativeReportToKibana(String type, String json, int priority, boolean flush);

    public static native void com_landaren_telemetry_TelemetryImpl_nativeStartLogUploadService(String yamlStr);

    public static native void com_landaren_telemetry_TelemetryImpl_nativeStopLogUploadService(String yamlStr);

    public static native void com_landaren_telemetry_TelemetryImpl_nativeReportToLogUpload(String type, String json, int priority, boolean flush);

    public static native void com_landaren_telemetry_TelemetryUrlFetcherImpl_onURLFetchComplete(long nativePtr, Object caller, String response, int responseCode);
}
