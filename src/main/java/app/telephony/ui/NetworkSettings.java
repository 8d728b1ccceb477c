package app.telephony.ui;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Platform-level checks: what the running Android version supports and the accessibility
 * settings that change how the app draws. One shared instance; AppBean hands it the application
 * context for the checks that read system settings.
 */
public class NetworkSettings {
    private static final NetworkSettings instance = new NetworkSettings();

    private Context context;

    private NetworkSettings() {
    }

    public static NetworkSettings getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private static boolean isAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public boolean isMarshmallowOrLater() {
        return isAtLeast(Build.VERSION_CODES.M);
    }

    public boolean isNougatOrLater() {
        return isAtLeast(Build.VERSION_CODES.N);
    }

    public boolean isOreoOrLater() {
        return isAtLeast(Build.VERSION_CODES.O);
    }

    public boolean isSOrLater() {
        return isAtLeast(Build.VERSION_CODES.S);
    }

    public boolean isTiramisuOrLater() {
        return isAtLeast(Build.VERSION_CODES.TIRAMISU);
    }

    /**
     * Audio routing waits for the runtime permissions from Marshmallow until S; from S on the
     * communication route needs none, so the audio receiver and route service start at once.
     */
    public boolean isAudioEnabled() {
        return isMarshmallowOrLater() && !isSOrLater();
    }

    /** The audio route service runs where the platform routes communication audio (S and later). */
    public boolean isServiceEnabled() {
        return isSOrLater();
    }

    /** Scoped storage: app files live in the app's external folder from Q on. */
    public boolean isExternalStorage() {
        return isAtLeast(Build.VERSION_CODES.Q);
    }

    public boolean canBindProcessToNetwork() {
        return isMarshmallowOrLater();
    }

    public boolean isNioFileSupported() {
        return isOreoOrLater();
    }

    public boolean supportsNotificationChannel() {
        return isOreoOrLater();
    }

    public boolean requiresImmutableFlag() {
        return isSOrLater();
    }

    public boolean isReceiverExportFlagRequired() {
        return isTiramisuOrLater();
    }

    public boolean isHighContrastEnabled() {
        return context != null
                && Settings.Secure.getInt(context.getContentResolver(), "high_text_contrast_enabled", 0) == 1;
    }
}
