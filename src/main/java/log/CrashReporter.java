package log;

import app.log.Logger;
import app.log.LoggerFactory;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(CrashReporter.class, "CrashReporter");

    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        logger.exception("uncaught exception in " + thread.getName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
