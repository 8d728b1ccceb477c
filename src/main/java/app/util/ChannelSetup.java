package app.util;

import app.log.Logger;
import app.log.LoggerFactory;

/**
 * Step run before NotificationHelper builds a notification channel: records that a channel is
 * (re)created, since a new channel resets nothing the user chose for an existing one.
 */
public abstract class ChannelSetup {

    private static final Logger log = LoggerFactory.getLogger(ChannelSetup.class, "ChannelSetup");

    public static void prepare() {
        log.debug("creating notification channel");
    }
}
