package io.vov.vitamio.utils;

/**
 * Stand-in for the Vitamio library's logging helper: writes an error message to the Android log
 * under the tag "Vitamio", formatted with {@link String#format} when arguments are given.
 */
public class Log {

    private static final String TAG = "Vitamio";

    private Log() {
    }

    public static void e(String msg, Object... args) {
        String text = (args == null || args.length == 0) ? msg : String.format(msg, args);
        android.util.Log.e(TAG, text == null ? "null" : text);
    }
}
