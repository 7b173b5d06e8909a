/*
 * Connects the public facade to the native downloader through one background HandlerThread.
 * ensureInitialized starts that thread and queues a task that blocks until the native library is
 * loaded. It then loads the library on the caller's thread and releases the wait. Every later
 * request is posted to the same thread and checks sInitThreadInitDone, so it reaches the native
 * side only after that first queued task has finished; otherwise it logs a warning and is dropped.
 * The static on...Callback methods, marked as native callbacks, pass results to the single
 * registered SophonCallback.
 */
package com.landaren.sophon;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.landaren.sophon.base.ContextUtils;
import com.landaren.sophon.base.PathUtils;
import com.landaren.sophon.base.annotations.JNINamespace;

import java.util.UUID;

/**
 * Java side of the native sophon downloader.
 *
 */
@JNINamespace("sophon::downloader")
class SophonImpl {
    // Library name.
    private static final String LIBRARY_NAME = "sophon";
    private static final String TAG = "SophonImpl";

    /**
     * Serialises ensureInitialized so that two concurrent callers cannot both start the thread or
     * both load the library.
     */
    private static final Object sLoadLock = new Object();

    /**
     * Single worker thread whose message queue orders all native requests. HandlerThread.getLooper
     * returns null until the thread is started, and postToInitThread relies on that.
     */
    private static final HandlerThread sInitThread = new HandlerThread("SophonInit");

    private static volatile boolean sLibraryLoaded = false;

    /**
     * Becomes true on the init thread only after the library load has been signalled, and is never
     * reset. It is volatile because ensureInitialized also reads it from caller threads.
     */
    private static volatile boolean sInitThreadInitDone = false;

    /**
     * Opened once the library is loaded. A ConditionVariable stays open after open(), so any later
     * block call returns at once.
     */
    private static final ConditionVariable sWaitForLibLoad = new ConditionVariable();
    // callback
    private static SophonCallback mCallback;

    /**
     * Native entry points, implemented by SophonImplJni; SophonImplJni.get() supplies the instance
     * that each request below uses.
     */
    interface Natives {
        void nativeInitEnv(String appPath, long port, long loglevel);

        void nativeSetConfig(String configStr);

        /**
         * Returns a String, but setDownloadList ignores it and returns the group id it chose
         * itself.
         */
        String nativeSetDownloadList(String dataStr, String groupId);

        String nativeSetUploadList(String dataStr, String groupId);

        void nativeCancel(String groupId);

        void nativeReportToKibana(String jsonStr);

        void nativeReportToLogUpload(String jsonStr);

        void cancelUpload(String groupId);
    }

    /**
     * Must be the first call. ensureInitialized queues the wait task before this method queues its
     * own, and the Looper runs them in order, so sInitThreadInitDone is already true when
     * nativeInitEnv is reached.
     */
    public static void initEnv(Context context, String appPath, long port, long loglevel) {
        // init first
        ensureInitialized(context);

        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (!sInitThreadInitDone) {
                    Log.d(TAG, "Warning:invoke initEnv without init");
                } else {
                    SophonImplJni.get().nativeInitEnv(appPath, port, loglevel);
                }
            }
        });
    }

    /**
     * If this is called before initEnv, the init thread has no looper yet. The task then runs
     * inline on the caller, sees the flag still false and only logs.
     */
    public static void setConfig(String configStr) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (!sInitThreadInitDone) {
                    Log.d(TAG, "Warning:invoke setConfig without init");
                } else {
                    SophonImplJni.get().nativeSetConfig(configStr);
                }
            }
        });
    }

    /**
     * Synchronized on the class like the callback forwarders, so replacing the listener waits
     * until any delivery in progress has returned.
     */
    public static synchronized void setCallback(SophonCallback callback) {
        mCallback = callback;
    }

    public static synchronized void removeCallback() {
        mCallback = null;
    }

    /**
     * @param downloadList 下载的数据
     * @return the group id used for this download list
     */
    public static String setDownloadList(String downloadList, String groupid) {
        // A null or empty id is replaced with a random UUID string, so the caller always gets back
        // an id it can later pass to cancel.
        String g_id = groupid;
        if (g_id == null || g_id.isEmpty()) {
            g_id = UUID.randomUUID().toString();
        }
        // The anonymous Runnable needs an effectively final copy of the chosen id.
        final String final_guid = g_id;

        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (!sInitThreadInitDone) {
                    Log.d(TAG, "Warning:invoke setDownloadList without init");
                } else {
                    SophonImplJni.get().nativeSetDownloadList(downloadList, final_guid);
                }
            }
        });

        // Returned at once, before the posted task runs. The id is returned even if the task is
        // dropped because initialisation has not finished.
        return g_id;
    }

    public static void cancel( String guid) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (!sInitThreadInitDone) {
                    Log.d(TAG, "Warning: invoke cancel without init");
                } else {
                    SophonImplJni.get().nativeCancel(guid);
                }
            }
        });
    }

    public static void reportToKibana(String jsonStr) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (!sInitThreadInitDone) {
                    Log.d(TAG, "Warning: invoke reportToKibana without init");
                } else {
                    SophonImplJni.get().nativeReportToKibana(jsonStr);
                }
            }
        });
    }

    public static void reportToLogUpload(String jsonStr) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (!sInitThreadInitDone) {
                    Log.d(TAG, "Warning: invoke reportToLogUpload without init");
                } else {
                    SophonImplJni.get().nativeReportToLogUpload(jsonStr);
                }
            }
        });
    }

    /**
     * Same id rule as setDownloadList. For example, a null or empty groupid yields a fresh UUID,
     * and both the native call and the return value use it.
     */
    public static String SetUploadList(String list, String groupid) {
        String g_id = groupid;
        if (g_id == null || g_id.isEmpty()) {
            g_id = UUID.randomUUID().toString();
        }
        final String final_guid = g_id;

        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (!sInitThreadInitDone) {
                    Log.d(TAG, "Warning:invoke SetUploadList without init");
                } else {
                    SophonImplJni.get().nativeSetUploadList(list, final_guid);
                }
            }
        });

        return g_id;
    }

    /**
     * Logs under the name cancelGroupUploadTask and forwards to the Natives method cancelUpload,
     * which has no native prefix.
     */
    public static void cancelUpload(String guid) {
        postToInitThread(new Runnable() {
            @Override
            public void run() {
                if (!sInitThreadInitDone) {
                    Log.d(TAG, "Warning: invoke cancelGroupUploadTask without init");
                } else {
                    SophonImplJni.get().cancelUpload(guid);
                }
            }
        });
    }

    /**
     * Native call back
     */
    public static synchronized void onGroupTaskCallback( final String groupId, final String taskDataStr) {
        // The null check lets events arrive before setCallback or after removeCallback without
        // failing; such events are discarded. The listener runs while the class lock is held.
        if (mCallback != null) {
            mCallback.onGroupTaskCallback(groupId, taskDataStr);
        }
    }

    /**
     * Native call back
     */
    public static synchronized void onSingleTaskCallback( final String groupId, final String taskId, final String taskDataStr) {
        if (mCallback != null) {
            mCallback.onSingleTaskCallback(groupId, taskId, taskDataStr);
        }
    }

    /**
     * Native call back
     */
    public static synchronized void onGroupUploadTaskCallback( final String groupId, final String taskDataStr) {
        if (mCallback != null) {
            mCallback.onGroupUploadTaskCallback(groupId, taskDataStr);
        }
    }


    /**
     * Native call back
     */
    public static synchronized void onSingleUploadTaskCallback(final String groupId, final String taskId, final String taskDataStr) {
        if (mCallback != null) {
            mCallback.onSingleUploadTaskCallback(groupId, taskId, taskDataStr);
        }
    }

    /**
     * @param statusDataStr 状态信息
     */
    public static synchronized void onStatusCallback(final String statusDataStr) {
        if (mCallback != null) {
            mCallback.onStatusCallback(statusDataStr);
        }
    }

    /**
     * Native call back
     */
    public static synchronized void onLogHandler(int level, String file, int line, int thread_id, String function) {
        // Arguments are passed through by position, so file and line arrive as the listener's data
        // and len parameters.
        if (mCallback != null) {
            mCallback.onLogHandler(level, file, line, thread_id, function);
        }
    }

    /**
     * Can be called more than once: the thread is started only if it is not alive, and the library
     * is loaded only while sLibraryLoaded is false.
     */
    public static void ensureInitialized(Context context) {
        synchronized (sLoadLock) {
            ContextUtils.initApplicationContext(context);
            PathUtils.setPrivateDataDirectorySuffix(LIBRARY_NAME, LIBRARY_NAME);

            if (!sInitThreadInitDone) {
                // Guards against calling start() on a running thread, which Thread rejects with an
                // exception.
                if (!sInitThread.isAlive()) {
                    sInitThread.start();
                }
                // After start(), getLooper waits for the looper to exist, so this task is posted
                // rather than run inline. It then blocks the init thread until the load below
                // opens sWaitForLibLoad.
                postToInitThread(new Runnable() {
                    @Override
                    public void run() {
                        ensureInitializedOnInitThread();
                    }
                });
            }

            // Loading happens on the caller's thread while the init thread waits. Any request
            // posted in the meantime queues behind the waiting task.
            if (!sLibraryLoaded) {
                System.loadLibrary(LIBRARY_NAME);
                Log.i(TAG, "Sophon native library loaded!");
                sLibraryLoaded = true;
                // Releases the init thread's block; without it, that thread and everything posted
                // to it would wait forever.
                sWaitForLibLoad.open();
            }
        }
    }

    // Runs on the init thread; waits until the native library has been loaded.
    static void ensureInitializedOnInitThread() {
        // A second queued copy of this task, posted by a repeated ensureInitialized, returns here.
        if (sInitThreadInitDone) {
            return;
        }

        sWaitForLibLoad.block();
        sInitThreadInitDone = true;
    }

    /**
     * Before the thread starts, both sides are null on a caller thread without a looper, which
     * makes this true; the inline path is taken either way.
     */
    private static boolean onInitThread() {
        return sInitThread.getLooper() == Looper.myLooper();
    }

    /**
     * Runs the task inline when already on the init thread, or before that thread has started.
     * This keeps nested posts from deadlocking or being reordered behind queued work.
     */
    public static void postToInitThread(Runnable r) {
        Looper looper = sInitThread.getLooper();
        if (onInitThread() || looper == null) {
            r.run();
        } else {
            // A new Handler for each post is enough, because the ordering comes from the shared
            // looper queue.
            new Handler(looper).post(r);
        }
    }
}
