package app.util;

import android.app.NotificationChannel;

/**
 * Thin wrapper over the NotificationChannel constructor. Callers apply sound, vibration, lights
 * and visibility themselves.
 */
public abstract class ChannelFactory {

    /**
     * Create a notification channel
     *
     * @param channelId    The channel ID
     * @param channelName  The channel name
     * @param importance   The importance level
     * @return The new notification channel
     */
    public static NotificationChannel create(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}
