/*
 * Thin wrappers over android.util.Log under one fixed tag, plus a no-argument d() that logs its
 * caller's class and method name.
 */
package com.elrotec.android.bellring365.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "BellRing365";

    /**
     * Logs the name of the calling method.
     */
    public static void d() {
        // Index 0 of the new Throwable's trace is d() itself, so index 1 is the method that called
        // it.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName());
    }

    public static void d(String msg) {
        // String.valueOf turns a null message into the text null, so a null message still logs.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        // The throwable's message may be null; its stack trace goes along as the third argument.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
