/*
 * Builds, shows and cancels the app's status-bar notifications, each keyed by an integer type that
 * is also used as the notification ID. showNotify picks an icon and strings per type and posts the
 * result. buildStatusNotification and buildForegroundInfo instead return notifications for the
 * caller to post or to run a foreground worker with. All three first call
 * createNotificationChannel so the channel IDs they set exist. applyChannel chooses the sound or
 * silent channel, and applyPriority sets a priority where channels are unsupported; both consult
 * NetworkSettings. Types 0, 1, 2, 4, 7 and 12 form a group in which showing one cancels the
 * others.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;

import androidx.work.ForegroundInfo;

import app.config.ConfigAccess;
import app.telephony.ui.NetworkSettings;
import jp.norvemex.mb.amcn.activity.AmcnActivity;
import app.log.Logger;
import app.log.LoggerFactory;
import jp.norvemex.mb.amcn.R;

/**
 * Utility class to assist in handling notifications
 */
public abstract class NotificationHelper {

    //log
    public static Logger log = LoggerFactory.getLogger(NotificationHelper.class, "StateNotification");

    /**
     * Cancel all notifications
     *
     * @param context The application context
     */
    public static void cancelAll(Context context) {
        // The finally block logs END even when getSystemService or cancelAll throws; the exception
        // still propagates to the caller.
        try {
            log.debug("cancelAll START");
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService may return null, in which case nothing is cancelled.
            if (mNotificationManager != null) {
                // cancelAll removes every notification this app posted, not only the six state
                // types listed in cancelAllTypes.
                mNotificationManager.cancelAll();
            }
        } finally {
            log.debug("cancelAll END");
        }
    }

    /**
     * Cancel the state notifications of every type
     *
     * @param context The application context
     */
    public static void cancelAllTypes(Context context) {
        // These six IDs are the same group that cancelOthers walks; other IDs such as 5, 6, 9 and
        // 13 stay showing.
        cancelNotify(context, 0);
        cancelNotify(context, 1);
        cancelNotify(context, 2);
        cancelNotify(context, 4);
        cancelNotify(context, 7);
        cancelNotify(context, 12);
    }

    /**
     * Cancel a specific notification
     *
     * @param context The application context
     * @param notifyType The notification type to cancel
     */
    private static void cancelNotify(Context context, int notifyType) {
        try {
            log.debug("cancelNotify START");
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // The type is used directly as the notification ID with no tag, matching
                // notify(notifyType, ...) in showNotify.
                mNotificationManager.cancel(notifyType);
            }
        } finally {
            log.debug("cancelNotify END");
        }
    }

    /**
     * Cancel the state notifications other than the given type
     *
     * @param context The application context
     * @param notifyType A notification type to retain during cancellation
     */
    private static void cancelOthers(Context context, int notifyType) {

        // Example: notifyType 2 cancels 0, 1, 4, 7 and 12 and keeps 2, which showNotify then
        // replaces. showNotify calls this only for the six group types.
        if (notifyType != 0) {
            cancelNotify(context, 0);
        }
        if (notifyType != 1) {
            cancelNotify(context, 1);
        }
        if (notifyType != 2) {
            cancelNotify(context, 2);
        }
        if (notifyType != 4) {
            cancelNotify(context, 4);
        }
        if (notifyType != 7) {
            cancelNotify(context, 7);
        }
        if (notifyType != 12) {
            cancelNotify(context, 12);
        }
    }

    /**
     * Channels are created first so that the channel ID set in buildNotification exists. The
     * data-sync service type is declared only where the platform has it (Q and later); WorkManager
     * checks that when it starts the foreground service.
     */
    public static ForegroundInfo buildForegroundInfo(Context context, int pNotifyType) {
        createNotificationChannel(context, false);
        // pNotifyType becomes the foreground notification ID. Title and body come from
        // getTitleText and getBodyText, which fill in text only for type 11.
        return new ForegroundInfo(pNotifyType, buildNotification(context, pNotifyType),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /**
     * Create notification channels
     *
     * @param context The application context
     * @param isCreateAtMax Create the channels even if they already exist
     */
    public static void createNotificationChannel(Context context, boolean isCreateAtMax) {
        log.debug("createNotificationChannel start");

        // Channels are only used where the platform supports them
        NetworkSettings networkSettings = NetworkSettings.getInstance();
        // supportsNotificationChannel gates all channel work; when it is false nothing is created,
        // and the builders rely on applyPriority instead.
        if (networkSettings.supportsNotificationChannel()) {
            // A null manager skips channel creation without any error.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String soundChannelId = context.getString(R.string.channel_id_sound);

                // Create sound channel
                if (notificationManager.getNotificationChannel(soundChannelId) == null || isCreateAtMax) {
                    log.debug("Create NotificationChannel Sound.");
                    ChannelSetup.prepare();
                    String soundChannelName = context.getString(R.string.channel_name_sound);
                    NotificationChannel channelSound = ChannelFactory.create(
                            soundChannelId, soundChannelName, NotificationManager.IMPORTANCE_HIGH);
                    channelSound.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channelSound.enableVibration(true);
                    channelSound.enableLights(true);
                    notificationManager.createNotificationChannel(channelSound);
                }
                String notSoundChannelId = context.getString(R.string.channel_id_silent);

                // Create no sound channel
                if (notificationManager.getNotificationChannel(notSoundChannelId) == null || isCreateAtMax) {
                    log.debug("Create NotificationChannel No Sound.");
                    ChannelSetup.prepare();
                    String notSoundChannelName = context.getString(R.string.channel_name_silent);
                    NotificationChannel channelSound = ChannelFactory.create(
                            notSoundChannelId, notSoundChannelName, NotificationManager.IMPORTANCE_LOW);
                    // No sound URI is attached to the silent channel, on top of its
                    // IMPORTANCE_LOW.
                    channelSound.setSound(null, null);
                    channelSound.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channelSound.enableVibration(false);
                    channelSound.enableLights(false);
                    notificationManager.createNotificationChannel(channelSound);
                }
            }
        }
    }

    /**
     * Build the notification for the given type
     *
     * @param context The application context
     * @param notifyType The notification type
     * @return         The generated notification object
     */
    private static Notification buildNotification(Context context, int notifyType) {

        NetworkSettings networkSettings = NetworkSettings.getInstance();
        // setWhen(0) sets a constant time instead of the posting time that showNotify records.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(getTitleText(context, notifyType))
                .setContentText(getBodyText(context, notifyType))
                .setSmallIcon(R.drawable.ic_notify_info)
                .setContentIntent(createPendingIntent(context))
                .setWhen(0);
        // These notifications always go to the silent channel, whatever the notificationSound
        // setting that applyChannel reads.
        if (networkSettings.supportsNotificationChannel()) {
            builder.setChannelId(context.getString(R.string.channel_id_silent));
        }
        return builder.build();
    }

    /**
     * Retrieve the notification body text
     *
     * @param context The application context
     * @param notifyType The notification type
     * @return         The notification text
     */
    private static String getBodyText(Context context, int notifyType) {
        String pMessage = "";
        // Only type 11 has body text; every other type gets an empty string.
        if(11 == notifyType) {
            pMessage = context.getString(R.string.notify_text_11);
        }
        return pMessage;
    }

    /**
     * Retrieve the notification title
     *
     * @param context The application context
     * @param notifyType The notification type
     * @return         The notification title text
     */
    private static String getTitleText(Context context, int notifyType) {
        String pMessage = "";
        // As with the body, only type 11 has a title; other types get an empty string.
        if(11 == notifyType) {
            pMessage = context.getString(R.string.notify_title_11);
        }
        return pMessage;
    }

    /**
     * Create a pending activity intent with an empty intent
     *
     * @param context The application context
     * @return         The pending intent
     */
    private static PendingIntent createPendingIntent(Context context) {

        NetworkSettings networkSettings = NetworkSettings.getInstance();
        int flags = 0;
        // The Intent has no component or action; the pending intent wraps it as it is.
        Intent intent = new Intent();
        // requiresImmutableFlag decides whether FLAG_IMMUTABLE is set, otherwise flags stay 0.
        // Both paths call getActivity with request code 0.
        if(networkSettings.requiresImmutableFlag()) {
            flags = PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(context, 0, intent, flags);
        }
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    /**
     * Set the notification channel for the notification type
     *
     * @param context The application context
     * @param builder The notification builder
     * @param notifyType Notification type identifier
     */
    private static void applyChannel(Context context, Notification.Builder builder, int notifyType) {
        NetworkSettings networkSettings = NetworkSettings.getInstance();
        if (networkSettings.supportsNotificationChannel()) {
            // Types 8, 10 and 14, the ones buildStatusNotification handles, always use the silent
            // channel. Every other type follows notificationSound, which defaults to true when
            // unset.
            if (notifyType == 10
                    || notifyType == 8
                    || notifyType == 14) {
                builder.setChannelId(context.getString(R.string.channel_id_silent));
            } else {
                if (ConfigAccess.getInstance(context).getBoolean("notificationSound", true)) {
                    builder.setChannelId(
                            context.getString(R.string.channel_id_sound));
                } else {
                    builder.setChannelId(context.getString(R.string.channel_id_silent));
                }
            }
        }
    }

    /**
     * Set the priority for the notification type where channels are not used.
     *
     * @param builder The notification builder
     * @param notifyType The notification type identifier
     */
    private static void applyPriority(Notification.Builder builder, int notifyType) {
        NetworkSettings networkSettings = NetworkSettings.getInstance();

        // Priority matters only where channels are unsupported; with channels, the channel chosen
        // in applyChannel decides instead. Example: type 8 gets PRIORITY_MIN, and any other type
        // gets PRIORITY_LOW.
        if (!networkSettings.supportsNotificationChannel()) {
            if (notifyType == 8) {
                builder.setPriority(Notification.PRIORITY_MIN);
            } else {
                builder.setPriority(Notification.PRIORITY_LOW);
            }
        }
    }

    /**
     * Show a state notification.
     *
     * @param context The application context
     * @param notifyType The notification type identifier
     */
    public static void showNotify(Context context, int notifyType) {
        try {
            log.debug("showNotify START");
            Intent intent;
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Resources resources = context.getResources();
            NetworkSettings networkSettings = NetworkSettings.getInstance();
            // Channels must exist before applyChannel sets their IDs on the builder, so they are
            // created first.
            createNotificationChannel(context, false);
            Notification.Builder mCompatBuilder = new Notification.Builder(context);
            intent = new Intent(context, AmcnActivity.class);
            // Create the pending activity intent
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            int flags = 0;
            if(networkSettings.requiresImmutableFlag()) {
                // FLAG_UPDATE_CURRENT is set on both branches, so repeated shows reuse the one
                // pending intent for request code 0 and update it in place; requiresImmutableFlag
                // adds FLAG_IMMUTABLE.
                flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, 0, intent, flags);
                mCompatBuilder.setContentIntent(pendingIntent);
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context, 0, intent, flags);
                mCompatBuilder.setContentIntent(pendingIntent);
            }
            // The status builders use 0 here; this records the posting time.
            mCompatBuilder.setWhen(System.currentTimeMillis());
            // Auto-cancel removes the notification when the user taps it.
            mCompatBuilder.setAutoCancel(true);
            // Priority and channel are applied before the switch and keyed only by notifyType, so
            // they do not depend on which case runs.
            applyPriority(mCompatBuilder, notifyType);
            applyChannel(context, mCompatBuilder, notifyType);
            // Types 0, 1, 2, 4, 7 and 12 use the error icon and first cancel the rest of that
            // group, so after each call at most one of them shows. Types 5, 6, 9 and 13 are posted
            // alongside whatever is already showing.
            switch (notifyType) {
                case 0:
                    cancelOthers(context, notifyType);
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_error);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_0));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_0));
                    break;
                case 1:
                    cancelOthers(context, notifyType);
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_error);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_1));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_1));
                    break;
                case 2:
                    cancelOthers(context, notifyType);
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_error);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_2));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_2));
                    break;
                case 4:
                    cancelOthers(context, notifyType);
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_error);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_4));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_4));
                    break;
                case 5:
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_info);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_5));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_5));
                    break;
                case 6:
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_message);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_6));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_6));
                    break;
                case 7:
                    cancelOthers(context, notifyType);
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_error);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_7));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_7));
                    break;
                case 9:
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_message);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_9));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_9));
                    break;
                case 12:
                    cancelOthers(context, notifyType);
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_error);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_12));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_12));
                    // Type 12 adds BigTextStyle with the same text, so the full body shows when
                    // the notification is expanded.
                    mCompatBuilder.setStyle(
                            new Notification.BigTextStyle().
                                    bigText(resources.getString(R.string.notify_text_12)));
                    break;
                case 13:
                    mCompatBuilder.setSmallIcon(R.drawable.ic_notify_message);
                    mCompatBuilder.setContentTitle(resources.getString(R.string.notify_title_13));
                    mCompatBuilder.setContentText(resources.getString(R.string.notify_text_13));
                    break;
                default:
                    break;
            }

            // notificationSound defaults to true when it has never been stored.
            boolean flagsound = ConfigAccess.getInstance(context).
                    getBoolean("notificationSound", true);
            // Without channels, sound, vibration and lights come from DEFAULT_ALL when sound is
            // on. With channels, the channel set by applyChannel decides instead.
            if (flagsound && !networkSettings.supportsNotificationChannel()) {
                mCompatBuilder.setDefaults(Notification.DEFAULT_ALL);
            }
            if (mNotificationManager != null) {
                // notifyType is the ID, so a later call with the same type replaces this
                // notification and cancelNotify can remove it.
                mNotificationManager.notify(notifyType, mCompatBuilder.build());
            }

        } finally {
            // Logged even when an exception escapes the try block.
            log.debug("END");
        }
    }

    /**
     * Build a status notification.
     *
     * @param context The application context
     * @param notifyType The notification type identifier
     * @param type     Selects the message variant for type 8
     * @return The built notification
     */
    public static Notification buildStatusNotification(Context context, int notifyType, int type) {
        // Channels come first because applyChannel sets a channel ID at the end.
        createNotificationChannel(context, false);
        Notification.Builder mCompatBuilder = new Notification.Builder(context);


        switch (notifyType) {
            case 8:
                // Only type 8 reads the type argument: 0 picks the 8_0 strings, and any other
                // value picks the 8_1 strings.
                if (type == 0) {
                    mCompatBuilder.setContentTitle(context.getString(R.string.notify_title_8_0));
                    mCompatBuilder.setContentText(context.getString(R.string.notify_text_8_0));
                } else {
                    mCompatBuilder.setContentTitle(
                            context.getString(R.string.notify_title_8_1));
                    mCompatBuilder.setContentText(
                            context.getString(R.string.notify_text_8_1));
                }


                // Only type 8 gets a priority here. Where channels are unsupported, types 10 and
                // 14 keep the builder's default priority; with channels, applyPriority does
                // nothing.
                applyPriority(mCompatBuilder, notifyType);
                break;
            case 10:
                mCompatBuilder.setContentTitle(context.getString(R.string.notify_title_10));
                mCompatBuilder.setContentText(context.getString(R.string.notify_text_10));

                break;
            case 14:
                mCompatBuilder.setContentTitle(context.getString(R.string.notify_title_14));
                mCompatBuilder.setContentText(context.getString(R.string.notify_text_14));
                break;
            // Other types get no title or text but still get the icon, content intent and channel
            // set below.
            default:
                break;
        }
        // The content intent wraps the empty Intent from createPendingIntent, unlike showNotify's
        // launcher intent.
        mCompatBuilder.setContentIntent(createPendingIntent(context));
        mCompatBuilder.setSmallIcon(R.drawable.ic_notify_info);
        // A constant time, as in buildNotification, instead of the posting time.
        mCompatBuilder.setWhen(0);
        // Types 8, 10 and 14 land on the silent channel; any other type follows notificationSound.
        applyChannel(context, mCompatBuilder, notifyType);
        // The notification is returned, not posted, so the caller picks the ID when posting it.
        return mCompatBuilder.build();
    }
}
