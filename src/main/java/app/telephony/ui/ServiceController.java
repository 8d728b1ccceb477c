/*
 * Keeps a view of the connected audio outputs in AudioRouteSettings and applies the playback route
 * from it. init scans the current outputs and stores the headset and A2DP flags, and register
 * makes the AudioManager call init again whenever outputs are added or removed. start and toggle
 * both end in apply, which picks communication or normal mode from the voice-call-stream setting
 * and turns the speaker on only when no external output is present. stop resets the speaker and
 * the mode but leaves the settings as they are, so the next start routes the same way.
 */
package app.telephony.ui;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import app.log.Logger;
import app.log.LoggerFactory;
import app.settings.AudioRouteSettings;

/**
 * Owns the earpiece / speaker route of message playback. start applies the route chosen in
 * AudioRouteSettings to the AudioManager, toggle switches it, stop hands audio back to normal.
 */
public class ServiceController {
    /**
     * This is the only instance, so the registered guard below lets the device callback be
     * registered at most once.
     */
    private static final ServiceController instance = new ServiceController();
    public static Logger logger = LoggerFactory.getLogger(ServiceController.class, "ServiceController");

    /**
     * Set by start and cleared by stop, and read only through isActive; apply does not consult it.
     */
    private boolean active = false;
    private boolean registered = false;

    private ServiceController() {
    }

    public static ServiceController getInstance() {
        return instance;
    }

    private static AudioManager audioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Reads which outputs are connected now. */
    public void init(Context context) {
        AudioRouteSettings settings = AudioRouteSettings.getInstance();
        // Both flags start false and are OR-ed for each device, so an empty device list reports
        // nothing connected and one match anywhere in the list is enough.
        boolean headset = false;
        boolean bluetooth = false;
        for (AudioDeviceInfo device : audioManager(context).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            // Wired headsets and wired headphones both count as a headset; any other output type
            // leaves both flags unchanged.
            headset |= type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
            bluetooth |= type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
        }
        settings.setHeadsetConnected(headset);
        settings.setBluetoothA2dpConnected(bluetooth);
        logger.debug("init headset=" + headset + " bluetooth=" + bluetooth);
    }

    /** Keeps AudioRouteSettings up to date while outputs come and go. */
    public void register(Context context) {
        if (registered) {
            return;
        }
        registered = true;
        // The application context is captured so that the long-lived callback does not keep the
        // caller's context alive.
        final Context appContext = context.getApplicationContext();
        audioManager(appContext).registerAudioDeviceCallback(new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                // Rescans the whole device list rather than using the delta, so the flags match
                // what is connected after the change.
                init(appContext);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                init(appContext);
            }
        }, null);
    }

    public void start(Context context) {
        active = true;
        apply(context);
    }

    public void stop(Context context) {
        active = false;
        AudioManager manager = audioManager(context);
        manager.setSpeakerphoneOn(false);
        manager.setMode(AudioManager.MODE_NORMAL);
    }

    public boolean isActive() {
        return active;
    }

    /** Switches between earpiece and speaker. */
    public void toggle(Context context) {
        AudioRouteSettings settings = AudioRouteSettings.getInstance();
        // Flips the stored choice first so that apply reads the new value; for example, true
        // (communication mode) becomes false and apply sets MODE_NORMAL.
        settings.setVoiceCallStream(!settings.isVoiceCallStream());
        logger.debug("toggle voiceCallStream=" + settings.isVoiceCallStream());
        apply(context);
    }

    private void apply(Context context) {
        AudioRouteSettings settings = AudioRouteSettings.getInstance();
        AudioManager manager = audioManager(context);
        boolean external = settings.isHeadsetConnected() || settings.isBluetoothAudioActive();
        manager.setMode(settings.isVoiceCallStream() ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        // With a headset connected this is false whatever the setting; with no headset, no
        // Bluetooth audio and the speaker not disabled, it is true.
        manager.setSpeakerphoneOn(!external && !settings.isSpeakerDisabled());
    }
}
