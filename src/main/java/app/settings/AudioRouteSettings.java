package app.settings;

/**
 * The current audio route of message playback: earpiece (voice-call stream) or speaker, and the
 * outputs that take the sound instead (wired headset, Bluetooth A2DP).
 */
public class AudioRouteSettings {
    private static final AudioRouteSettings instance = new AudioRouteSettings();

    private volatile boolean voiceCallStream = false;
    private volatile boolean headsetConnected = false;
    private volatile boolean bluetoothA2dpConnected = false;

    private AudioRouteSettings() {
    }

    public static AudioRouteSettings getInstance() {
        return instance;
    }

    /** True while playback goes to the earpiece on the voice-call stream. */
    public boolean isVoiceCallStream() {
        return voiceCallStream;
    }

    public void setVoiceCallStream(boolean voiceCallStream) {
        this.voiceCallStream = voiceCallStream;
    }

    public boolean isSpeakerDisabled() {
        return voiceCallStream;
    }

    /** True while playback goes to the speaker. */
    public boolean isSpeakerEnabled() {
        return !voiceCallStream;
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    public void setHeadsetConnected(boolean connected) {
        headsetConnected = connected;
    }

    public boolean isBluetoothAudioActive() {
        return bluetoothA2dpConnected;
    }

    public void setBluetoothA2dpConnected(boolean connected) {
        bluetoothA2dpConnected = connected;
    }
}
