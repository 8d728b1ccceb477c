package app.util;

/**
 * Values start at 1, not at the ordinal, so look them up with fromValue rather than values()[n].
 */
public enum MessageType {
    VoiceMassage(1),
    SpeechToText(2);

    private int value;

    MessageType(int value) {
        this.value = value;
    }

    /**
     * Get the value
     *
     * @return int
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Create from the value
     *
     * @param value The value to convert
     * @return      The matching type, or null
     */
    public static MessageType fromValue(int value) {
        // Returns null for any value other than 1 or 2.
        for (MessageType msgStatus : values()) {
            if (msgStatus.getValue() == value) {
                return msgStatus;
            }
        }
        return null;
    }
}
