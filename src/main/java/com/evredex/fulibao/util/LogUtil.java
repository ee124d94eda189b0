/*
 * Writes every log line under one tag, dropping DEBUG lines unless isDebug is set.
 */
package com.evredex.fulibao.util;

import android.util.Log;

public class LogUtil {

    public static final String TAG = "Fulibao";
    /**
     * Private with no setter in this class, so debug lines are printed as written.
     */
    private static boolean isDebug = true;

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, msg);
    }

    public static void w(String msg) {
        log(Log.WARN, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }
    public static void e(Throwable t) {
        // String.valueOf turns a null message into the text "null", so a throwable without a
        // message still logs.
        log(Log.ERROR, String.valueOf(t.getMessage()));
    }

    private static void log(int priority, String msg) {
        if (priority >= Log.INFO || isDebug) {
            Log.println(priority, TAG, msg);
        }
    }
}
