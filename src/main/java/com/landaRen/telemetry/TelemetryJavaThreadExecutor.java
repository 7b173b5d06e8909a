/*
 * Runs tasks on one shared pool of two to three threads with a ten-slot queue; a task submitted
 * while three run and ten wait is rejected, logged and dropped.
 */
package com.landaren.telemetry;

import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class TelemetryJavaThreadExecutor {

    private static final ExecutorService executors =
            new ThreadPoolExecutor(2, 3,
                    60L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(10));

    static void doTask(Runnable task) {
        try {
            executors.submit(task);
        } catch (Exception e) {
            Log.e("telemetry-java-executors", "executor error: " + e.getMessage());
        }
    }
}
