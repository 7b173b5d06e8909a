package com.landaren.telemetry;

import android.content.Context;

/**
 * Public entry point the engine calls; every call forwards to TelemetryImpl. initEnv must come
 * first, because it starts the init thread that all other calls post their work to.
 */
public final class Telemetry {

    public static void initEnv(Context context, long logLevel, long logDest) {
        TelemetryImpl.initEnv(context, logLevel, logDest);
    }

    public static void setConfig(String config) {
        TelemetryImpl.setConfig(config);
    }

    public static void startKibanaService(String service) {
        TelemetryImpl.startKibanaService(service);
    }

    public static void stopKibanaService(String service) {
        TelemetryImpl.stopKibanaService(service);
    }

    public static void reportToKibana(String type, String json, int priority, boolean flush) {
        TelemetryImpl.reportToKibana(type, json, priority, flush);
    }

    public static void startLogUploadService(String service) {
        TelemetryImpl.startLogUploadService(service);
    }

    public static void stopLogUploadService(String service) {
        TelemetryImpl.stopLogUploadService(service);
    }

    public static void reportToLogUpload(String type, String json, int priority, boolean flush) {
        TelemetryImpl.reportToLogUpload(type, json, priority, flush);
    }
}
