/*
 * Supplies TelemetryImpl with its Natives. When GEN_JNI.TESTING_ENABLED is set and a mock was
 * installed through TEST_HOOKS, get returns that mock. Otherwise it returns a new forwarder whose
 * methods pass their arguments unchanged to the GEN_JNI static of the same name. With testing
 * enabled but no mock installed, REQUIRE_MOCK decides between throwing and falling through to the
 * real natives. The mock sits in one static field, so installing it changes what every later get
 * returns until another instance replaces it.
 */
package com.landaren.telemetry;

import com.landaren.telemetry.base.JniStaticTestMocker;
import com.landaren.telemetry.base.NativeLibraryLoadedStatus;
import com.landaren.telemetry.base.natives.GEN_JNI;

/**
 * Forwards each Natives call to the matching generated GEN_JNI entry point.
 */
class TelemetryImplJni implements TelemetryImpl.Natives {
    /**
     * Shared by every caller of get. It stays null until a test sets it, and nothing here clears
     * it.
     */
    private static TelemetryImpl.Natives testInstance;

    public static final JniStaticTestMocker<TelemetryImpl.Natives> TEST_HOOKS =
            new JniStaticTestMocker<TelemetryImpl.Natives>() {
                @Override
                public void setInstanceForTesting(TelemetryImpl.Natives instance) {
                    // Outside testing the field is never set, so get can only return the real
                    // forwarder.
                    if (!GEN_JNI.TESTING_ENABLED) {
                        throw new RuntimeException(
                                "Tried to set a JNI mock when mocks aren't enabled!");
                    }
                    testInstance = instance;
                }
            };

    @Override
    public void nativeInitEnv(long logLevel, long logDest) {
        GEN_JNI.com_landaren_telemetry_TelemetryImpl_nativeInitEnv(logLevel, logDest);
    }

    @Override
    public void nativeSetConfig(String yamlStr) {
        GEN_JNI.com_landaren_telemetry_TelemetryImpl_nativeSetConfig(yamlStr);
    }

    @Override
    public void nativeStartKibanaService(String yamlStr) {
        GEN_JNI.com_landaren_telemetry_TelemetryImpl_nativeStartKibanaService(yamlStr);
    }

    @Override
    public void nativeStopKibanaService(String yamlStr) {
        GEN_JNI.com_landaren_telemetry_TelemetryImpl_nativeStopKibanaService(yamlStr);
    }

    @Override
    public void nativeReportToKibana(String type, String json, int priority, boolean flush) {
        GEN_JNI.com_landaren_telemetry_TelemetryImpl_nativeReportToKibana(type, json, priority, flush);
    }

    @Override
    public void nativeStartLogUploadService(String yamlStr) {
        GEN_JNI.com_landaren_telemetry_TelemetryImpl_nativeStartLogUploadService(yamlStr);
    }

    @Override
    public void nativeStopLogUploadService(String yamlStr) {
        GEN_JNI.com_landaren_telemetry_TelemetryImpl_nativeStopLogUploadService(yamlStr);
    }

    @Override
    public void nativeReportToLogUpload(String type, String json, int priority, boolean flush) {
        GEN_JNI.com_landaren_telemetry_TelemetryImpl_nativeReportToLogUpload(type, json, priority, flush);
    }

    /**
     * The forwarder has no fields, so a new instance on each call behaves like any other.
     */
    public static TelemetryImpl.Natives get() {
        if (GEN_JNI.TESTING_ENABLED) {
            if (testInstance != null) {
                return testInstance;
            }
            if (GEN_JNI.REQUIRE_MOCK) {
                throw new UnsupportedOperationException(
                        "No mock found for the native implementation for "
                        + "com.landaren.telemetry.TelemetryImpl.Natives.");
            }
        }
        // The loaded check runs only on the real path; returning a mock skips it.
        NativeLibraryLoadedStatus.checkLoaded(false);
        return new TelemetryImplJni();
    }
}
