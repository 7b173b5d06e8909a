/*
 * Loads the native telemetry library and routes every native call through one background
 * HandlerThread. ensureInitialized, reached through initEnv, records the application context,
 * starts the thread, queues a task that waits for the library, and loads the library on the
 * caller's thread, releasing that wait through a ConditionVariable. Each public entry point wraps
 * its native call in a Runnable handed to postToInitThread, so calls run in posting order behind
 * the initialization task. A Runnable that runs before sInitThreadInitDone is set only logs a
 * warning, so native work happens only for calls made after initEnv or ensureInitialized.
 */
package com.landaren.telemetry;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.landaren.telemetry.base.ContextUtils;
import com.landaren.telemetry.base.PathUtils;
import com.landaren.telemetry.base.annotations.JNINamespace;

@JNINamespace("mihoyo::telemetry")
class TelemetryImpl {
    private static final String TAG = "TelemetryImpl";
    private static final String LIBRARY_NAME = "telemetry";
    /**
     * Set only on the init thread, after the library load has been signaled; volatile because
     * ensureInitialized reads it on the caller's thread.
     */
    private static volatile boolean sInitThreadInitDone = false;
    /**
     * Serializes ensureInitialized so the thread start and library load happen once even with
     * concurrent callers.
     */
    private static final Object sLoadLock = new Object();
    /**
     * Started lazily by ensureInitialized; until then postToInitThread runs tasks inline.
     */
    private static final HandlerThread sInitThread = new HandlerThread("TelemetryInit");
    private static volatile boolean sLibraryLoaded = false;
    /**
     * Opened once after loadLibrary succeeds; the init thread blocks on it before marking
     * initialization done.
     */
    private static final ConditionVariable sWaitForLibLoad = new ConditionVariable();

    /**
     * Native entry points reached through TelemetryImplJni.get(); each is invoked only inside a
     * Runnable that has seen sInitThreadInitDone set, which happens only on the init thread.
     */
    interface Natives {
        void nativeInitEnv(long logLevel, long logDest);

        void nativeSetConfig(String yamlStr);

        void nativeStartKibanaService(String yamlStr);

        void nativeStopKibanaService(String yamlStr);

        void nativeReportToKibana(String type, String json, int priority, boolean flush);

        void nativeStartLogUploadService(String yamlStr);

        void nativeStopLogUploadService(String yamlStr);

        void nativeReportToLogUpload(String type, String json, int priority, boolean flush);
    }

    public static void initEnv(final Context context, final long logLevel, final long logDest) {
        // Must come first so the thread is running and the initialization task is queued ahead of
        // the Runnable posted below.
        ensureInitialized(context);
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (sInitThreadInitDone) {
                    TelemetryImplJni.get().nativeInitEnv(logLevel, logDest);
                } else {
                    Log.d(TAG, "Warning:invoke setConfig without init");
                }
            }
        });
    }

    public static void setConfig(final String config) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (TelemetryImpl.sInitThreadInitDone) {
                    TelemetryImplJni.get().nativeSetConfig(config);
                } else {
                    Log.d(TAG, "Warning:invoke setConfig without init");
                }
            }
        });
    }

    public static void startKibanaService(final String service) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (TelemetryImpl.sInitThreadInitDone) {
                    TelemetryImplJni.get().nativeStartKibanaService(service);
                } else {
                    Log.d(TAG, "Warning:invoke startKibanaService without init");
                }
            }
        });
    }

    public static void stopKibanaService(final String service) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (TelemetryImpl.sInitThreadInitDone) {
                    TelemetryImplJni.get().nativeStopKibanaService(service);
                } else {
                    Log.d(TAG, "Warning: invoke stopKibanaService without init");
                }
            }
        });
    }

    public static void reportToKibana(final String data, final String extra, final int priority, final boolean flush) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (TelemetryImpl.sInitThreadInitDone) {
                    TelemetryImplJni.get().nativeReportToKibana(data, extra, priority, flush);
                } else {
                    Log.d(TAG, "Warning: invoke reportToKibana without init");
                }
            }
        });
    }

    public static void startLogUploadService(final String service) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (TelemetryImpl.sInitThreadInitDone) {
                    TelemetryImplJni.get().nativeStartLogUploadService(service);
                } else {
                    Log.d(TAG, "Warning: invoke startLogUploadService without init");
                }
            }
        });
    }

    public static void stopLogUploadService(final String service) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (TelemetryImpl.sInitThreadInitDone) {
                    TelemetryImplJni.get().nativeStopLogUploadService(service);

                } else {
                    Log.d(TAG, "Warning: invoke stopLogUploadService without init");
                }
            }
        });
    }

    public static void reportToLogUpload(final String data, final String extra, final int priority, final boolean flush) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (TelemetryImpl.sInitThreadInitDone) {
                    TelemetryImplJni.get().nativeReportToLogUpload(data, extra, priority, flush);
                } else {
                    Log.d(TAG, "Warning:invoke reportToLogUpload without init");
                }
            }
        });
    }

    /**
     * Repeat calls set the context and path suffix again, but the thread start and library load
     * happen only once.
     */
    public static void ensureInitialized(Context context) {
        synchronized (sLoadLock) {
            ContextUtils.initApplicationContext(context);
            PathUtils.setPrivateDataDirectorySuffix(LIBRARY_NAME, LIBRARY_NAME);

            if (!sInitThreadInitDone) {
                if (!sInitThread.isAlive()) {
                    sInitThread.start();
                }
                // Queued before the library loads; the task blocks on sWaitForLibLoad, so no
                // native call posted after it can run before loadLibrary finishes.
                postToInitThread(new Runnable() {
                    @Override
                    public void run() {
                        ensureInitializedOnInitThread();
                    }
                });
            }

            if (!sLibraryLoaded) {
                // Runs on the calling thread while holding the lock; if it throws, sLibraryLoaded
                // stays false, the condition never opens and the init thread stays blocked in
                // block().
                System.loadLibrary(LIBRARY_NAME);
                Log.i(TAG, "Telemetry native library loaded!");
                sLibraryLoaded = true;
                sWaitForLibLoad.open();
            }
        }
    }

    static void ensureInitializedOnInitThread() {
        // A second initialization task, posted when ensureInitialized ran twice before the first
        // task ran, returns here.
        if (sInitThreadInitDone) {
            return;
        }

        sWaitForLibLoad.block();
        sInitThreadInitDone = true;
    }

    private static boolean onInitThread() {
        return sInitThread.getLooper() == Looper.myLooper();
    }

    /**
     * Called from the init thread, or before that thread has started, the task runs inline
     * instead of posting. Other threads append it to the init queue.
     */
    public static void postToInitThread(final Runnable runnable) {
        // getLooper returns null before the thread starts, which is what makes calls made before
        // ensureInitialized run inline and take the warning branch; once started it waits until
        // the looper is ready.
        Looper looper = sInitThread.getLooper();
        if (onInitThread() || looper == null) {
            runnable.run();
        } else {
            new Handler(looper).post(runnable);
        }
    }

}
