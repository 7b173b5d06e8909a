/*
 * Static entry point that hands every call unchanged to SophonImpl, which queues the work on its
 * own thread and passes it to the native library. initEnv has to come first, since it starts that
 * thread and loads the library; calls made before it are only logged and then dropped.
 */
package com.landaren.sophon;

import android.content.Context;

public final class Sophon {

    public static void initEnv(Context context, String appPath, long port, long loglevel) {
        SophonImpl.initEnv(context, appPath, port, loglevel);
    }

    public static void setCallback(SophonCallback callback) {
        SophonImpl.setCallback(callback);
    }

    public static void setConfig(String config) {
        SophonImpl.setConfig(config);
    }

    public static String setDownloadList(String config, String guid) {
        return SophonImpl.setDownloadList(config, guid);
    }

    public static void cancel(String guid) {
        SophonImpl.cancel(guid);
    }

    public static void reportToKibana(String data) {
        SophonImpl.reportToKibana(data);
    }

    public static void reportToLogUpload(String data) {
        SophonImpl.reportToLogUpload(data);
    }

    /**
     * Delegates to SophonImpl.SetUploadList, whose name is capitalised unlike this method's.
     */
    public static String setUploadList(String config, String guid) {
        return SophonImpl.SetUploadList(config, guid);
    }

    public static void cancelUpload(String guid) {
        SophonImpl.cancelUpload(guid);
    }
}
