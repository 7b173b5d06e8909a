/*
 * Supplies TelemetryUrlFetcherImpl with its Natives, which has a single method. onURLFetchComplete
 * hands the native pointer, the calling fetcher, the response text and the response code to
 * GEN_JNI. get follows the same rule as TelemetryImplJni.get. An installed mock wins while testing
 * is enabled, and a missing one throws under REQUIRE_MOCK. Otherwise a new forwarder is returned.
 */
package com.landaren.telemetry;

import com.landaren.telemetry.base.JniStaticTestMocker;
import com.landaren.telemetry.base.NativeLibraryLoadedStatus;
import com.landaren.telemetry.base.natives.GEN_JNI;

/**
 * Forwards the fetcher's completion to the native fetcher through GEN_JNI.
 */
class TelemetryUrlFetcherImplJni implements TelemetryUrlFetcherImpl.Natives {
    private static TelemetryUrlFetcherImpl.Natives testInstance;

    public static final JniStaticTestMocker<TelemetryUrlFetcherImpl.Natives> TEST_HOOKS =
            new JniStaticTestMocker<TelemetryUrlFetcherImpl.Natives>() {
                @Override
                public void setInstanceForTesting(TelemetryUrlFetcherImpl.Natives instance) {
                    if (!GEN_JNI.TESTING_ENABLED) {
                        throw new RuntimeException(
                                "Tried to set a JNI mock when mocks aren't enabled!");
                    }
                    testInstance = instance;
                }
            };

    @Override
    public void onURLFetchComplete(long nativePtr, TelemetryUrlFetcherImpl caller, String response, int responseCode) {
        // The fetcher is passed where GEN_JNI takes an Object; the pointer, response and code go
        // through unchanged.
        GEN_JNI.com_landaren_telemetry_TelemetryUrlFetcherImpl_onURLFetchComplete(nativePtr, caller, response, responseCode);
    }

    public static TelemetryUrlFetcherImpl.Natives get() {
        if (GEN_JNI.TESTING_ENABLED) {
            if (testInstance != null) {
                return testInstance;
            }
            if (GEN_JNI.REQUIRE_MOCK) {
                throw new UnsupportedOperationException(
                        "No mock found for the native implementation for "
                        + "com.landaren.telemetry.TelemetryUrlFetcherImpl.Natives.");
            }
        }
        NativeLibraryLoadedStatus.checkLoaded(false);
        return new TelemetryUrlFetcherImplJni();
    }
}
