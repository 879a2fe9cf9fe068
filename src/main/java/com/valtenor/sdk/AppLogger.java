package com.valtenor.sdk;

import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log. Each call formats its message with String.format (when arguments are given) and
 * writes it to android.util.Log under the given tag, at the level the method names.
 */
public class AppLogger {
    public static final AppLogger logger = new AppLogger();

    public void log(String tag, String format, Object... args) {
        Log.println(Log.VERBOSE, tag, message(format, args));
    }

    public void debug(String tag, String format, Object... args) {
        Log.println(Log.DEBUG, tag, message(format, args));
    }

    public void info(String tag, String format, Object... args) {
        Log.println(Log.INFO, tag, message(format, args));
    }

    public void warn(String tag, String format, Object... args) {
        Log.println(Log.WARN, tag, message(format, args));
    }

    public void error(String tag, String format, Object... args) {
        Log.println(Log.ERROR, tag, message(format, args));
    }

    private static String message(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}
