/*
 * A static logging front for the SDK. Each level method formats its arguments and hands the text,
 * with the same tag, to the ILog stored by setLog or, when none is set, to android.util.Log.
 */
package com.yy.mobile.perf.log;

/**
 * The SDK's log: every line goes to the ILog given to init, or to android's log when none is given.
 */
public class Log {
    /**
     * volatile so that a sink set on one thread is seen by threads that log later; null means fall
     * back to android.util.Log.
     */
    private static volatile ILog sLog;

    public static void setLog(ILog log) {
        sLog = log;
    }

    public static void d(String tag, String format, Object... args) {
        if (sLog != null) {
            sLog.d(tag, format(format, args));
        } else {
            android.util.Log.d(tag, format(format, args));
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (sLog != null) {
            sLog.i(tag, format(format, args));
        } else {
            android.util.Log.i(tag, format(format, args));
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (sLog != null) {
            sLog.w(tag, format(format, args));
        } else {
            android.util.Log.w(tag, format(format, args));
        }
    }

    public static void e(String tag, String format, Object... args) {
        // Forwards with a null throwable, which both the sink and android.util.Log accept.
        e(tag, null, format, args);
    }

    public static void e(String tag, Throwable t, String format, Object... args) {
        if (sLog != null) {
            sLog.e(tag, format(format, args), t);
        } else {
            android.util.Log.e(tag, format(format, args), t);
        }
    }

    /**
     * Some callers pass finished text and no args, so it is formatted only when args are given.
     */
    private static String format(String format, Object... args) {
        // For example, format("end [%s]", "a") gives "end [a]", while finished text that contains
        // % is returned unchanged when no args are given, instead of being passed to
        // String.format.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
