package app.log;

/**
 * Hands out the Logger for a class and its log tag.
 */
public abstract class LoggerFactory {

    public static Logger getLogger(Class<?> owner, String tag) {
        return new Logger(owner, tag);
    }
}
