/*
 * Wraps android.util.Log with a tag fixed when the logger is built, and passes each message
 * through String.valueOf, so a null message is logged as the text "null".
 */
package app.log;

import android.util.Log;

/**
 * Writes the app's log lines to the platform log under one tag per caller.
 */
public class Logger {

    private final String tag;

    Logger(Class<?> owner, String tag) {
        // A null tag falls back to the owner's simple class name.
        this.tag = tag != null ? tag : owner.getSimpleName();
    }

    public void debug(String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void info(String message) {
        Log.i(tag, String.valueOf(message));
    }

    public void error(String message) {
        Log.e(tag, String.valueOf(message));
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public void exception(String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
