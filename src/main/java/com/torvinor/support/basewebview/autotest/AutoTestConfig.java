package com.torvinor.support.basewebview.autotest;

/**
 * The memory baseline an auto test starts from (web_begin_test); pages read it through getMemory.
 */
public class AutoTestConfig {
    /** Free system memory in MB at the start. */
    public static int beginMemory = 0;
    /** Free Java heap in MB at the start. */
    public static int beginJavaHeapMemory = 0;
    /** Start time in ms. */
    public static long beginTime = 0;

    public static void setBeginMemory(int value) {
        beginMemory = value;
    }

    public static void setBeginJavaHeapMemory(int value) {
        beginJavaHeapMemory = value;
    }

    public static void setBeginTime(long value) {
        beginTime = value;
    }
}
