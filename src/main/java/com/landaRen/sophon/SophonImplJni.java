/*
 * Real implementation of SophonImpl.Natives: each method forwards its arguments to a static
 * GEN_JNI method named after this package, class and method, and returns any result unchanged.
 * get() chooses the instance SophonImpl uses. It returns a test mock instead when
 * GEN_JNI.TESTING_ENABLED is set and a mock has been installed through TEST_HOOKS.
 */
package com.landaren.sophon;

import com.landaren.sophon.base.JniStaticTestMocker;
import com.landaren.sophon.base.NativeLibraryLoadedStatus;
import com.landaren.sophon.base.natives.GEN_JNI;

class SophonImplJni implements SophonImpl.Natives {
    /**
     * Mock installed by TEST_HOOKS; get() consults it only when testing is enabled.
     */
    private static SophonImpl.Natives testInstance;

    public static final JniStaticTestMocker<SophonImpl.Natives> TEST_HOOKS =
            new JniStaticTestMocker<SophonImpl.Natives>() {
                @Override
                public void setInstanceForTesting(SophonImpl.Natives instance) {
                    // Installing a mock outside a testing configuration throws, so the native
                    // bridge cannot be replaced there.
                    if (!GEN_JNI.TESTING_ENABLED) {
                        throw new RuntimeException(
                                "Tried to set a JNI mock when mocks aren't enabled!");
                    }
                    testInstance = instance;
                }
            };

    @Override
    public void nativeInitEnv(String appPath, long port, long loglevel) {
        GEN_JNI.com_landaren_sophon_SophonImpl_nativeInitEnv(appPath, port, loglevel);
    }

    @Override
    public void nativeSetConfig(String configStr) {
        GEN_JNI.com_landaren_sophon_SophonImpl_nativeSetConfig(configStr);
    }

    @Override
    public String nativeSetDownloadList(String dataStr, String groupId) {
        return GEN_JNI.com_landaren_sophon_SophonImpl_nativeSetDownloadList(dataStr, groupId);
    }

    @Override
    public void nativeCancel(String groupId) {
        GEN_JNI.com_landaren_sophon_SophonImpl_nativeCancel(groupId);
    }

    @Override
    public void nativeReportToKibana(String jsonStr) {
        GEN_JNI.com_landaren_sophon_SophonImpl_nativeReportToKibana(jsonStr);
    }

    @Override
    public void nativeReportToLogUpload(String jsonStr) {
        GEN_JNI.com_landaren_sophon_SophonImpl_nativeReportToLogUpload(jsonStr);
    }

    @Override
    public String nativeSetUploadList(String dataStr, String groupId) {
        return GEN_JNI.com_landaren_sophon_SophonImpl_nativeSetUploadList(dataStr, groupId);
    }

    @Override
    public void cancelUpload(String groupId) {
        // Forwards to the GEN_JNI entry named after the Natives method cancelUpload, which, unlike
        // its siblings, has no native prefix.
        GEN_JNI.com_landaren_sophon_SophonImpl_cancelUpload(groupId);
    }

    /**
     * A mock set during testing takes priority. With REQUIRE_MOCK and no mock it throws instead of
     * falling through to the real library. Otherwise it calls checkLoaded(false) and returns a new
     * wrapper on every call; the wrapper keeps no instance state.
     */
    public static SophonImpl.Natives get() {
        if (GEN_JNI.TESTING_ENABLED) {
            if (testInstance != null) {
                return testInstance;
            }
            if (GEN_JNI.REQUIRE_MOCK) {
                throw new UnsupportedOperationException(
                        "No mock found for the native implementation for "
                        + "com.landaren.sophon.SophonImpl.Natives. The current configuration "
                        + "requires"
                        + " all native implementations to have a mock instance.");
            }
        }
        NativeLibraryLoadedStatus.checkLoaded(false);
        return new SophonImplJni();
    }
}
