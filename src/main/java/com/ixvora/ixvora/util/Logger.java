package com.ixvora.ixvora.util;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log at the level given.
 */
public class Logger {
    public enum LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

    /**
     * type tells who the message is for (0 the SDK itself, 1 the host app's developer, 2 a user
     * action); every message is written.
     */
    public static void log(LogLevel level, String tag, String message, int type) {
        switch (level) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARN:
                Log.w(tag, message);
                break;
            default:
                Log.e(tag, message);
                break;
        }
    }
}
