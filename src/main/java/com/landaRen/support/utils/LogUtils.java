/*
 * Each method passes its arguments straight to ComboLog at the same level, with no filtering or
 * formatting of its own.
 */
package com.landaRen.support.utils;

import com.torvinor.framework.utils.ComboLog;

/**
 * The support utilities' name for the SDK's log, ComboLog.
 */
public final class LogUtils {
    /**
     * Only static methods; no instances.
     */
    private LogUtils() {
    }

    public static void v(String msg) {
        ComboLog.v(msg);
    }

    /**
     * Takes any value; String.valueOf turns a null into the text "null".
     */
    public static void d(Object msg) {
        ComboLog.d(String.valueOf(msg));
    }

    public static void d(String msg, Throwable tr) {
        ComboLog.d(msg, tr);
    }

    public static void i(String msg) {
        ComboLog.i(msg);
    }

    public static void w(String msg) {
        ComboLog.w(msg);
    }

    public static void w(Throwable tr) {
        ComboLog.w(tr);
    }

    public static void e(String msg) {
        ComboLog.e(msg);
    }

    public static void e(String msg, Throwable tr) {
        ComboLog.e(msg, tr);
    }
}
