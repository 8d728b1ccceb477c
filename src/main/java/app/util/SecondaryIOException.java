package app.util;

import java.io.IOException;

/**
 * IOException that keeps only the message of the wrapped exception.
 */
public class SecondaryIOException extends IOException {

    /**
     * Only the message is kept; the cause and stack trace of e are dropped. e must not be null.
     */
    public SecondaryIOException(IOException e) {
        super(e.getMessage());
    }
}
