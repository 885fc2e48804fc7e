/*
 * Thin wrappers over android.util.Log that all log under PapayaConfig.TAG and build the message
 * with String.format from a format string and its arguments. Overloads that take a Throwable pass
 * it on to Log with the message.
 */
package com.jalvedex.utils;

import android.util.Log;

import com.jalvedex.base.PapayaConfig;

/**
 * Formatted logging under the application's tag. A message without arguments is logged as given.
 */
public class LogUtils {
    private static String format(String fmt, Object... args) {
        // Without arguments the text skips String.format, so a literal % in it cannot throw. A
        // null fmt logs as "null".
        if (args == null || args.length == 0)
            return String.valueOf(fmt);
        try {
            return String.format(fmt, args);
        } catch (Exception e) {
            // A bad format or mismatched arguments log the raw format rather than losing the
            // message. For example, "%d" with "x" logs "%d".
            return fmt;
        }
    }

    public static void v(String fmt, Object... args) {
        Log.v(PapayaConfig.TAG, format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        Log.d(PapayaConfig.TAG, format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        Log.i(PapayaConfig.TAG, format(fmt, args));
    }

    public static void w(String fmt, Object... args) {
        Log.w(PapayaConfig.TAG, format(fmt, args));
    }

    public static void w(Throwable t, String fmt, Object... args) {
        Log.w(PapayaConfig.TAG, format(fmt, args), t);
    }

    public static void e(String fmt, Object... args) {
        Log.e(PapayaConfig.TAG, format(fmt, args));
    }

    public static void e(Throwable t, String fmt, Object... args) {
        Log.e(PapayaConfig.TAG, format(fmt, args), t);
    }

    private LogUtils() {}
}
