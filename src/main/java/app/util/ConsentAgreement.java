package app.util;

import android.content.Context;
import android.text.TextUtils;

import app.config.ConfigAccess;
import app.config.ConfigStore;
import app.config.ResourceConfig;
import jp.norvemex.mb.amcn.AppBean;
import app.log.Logger;
import app.log.LoggerFactory;
import jp.norvemex.mb.amcn.R;

/**
 * Decides which consent or tutorial screen to show, based on the saved terms version, phone number
 * and STT state.
 */
public abstract class ConsentAgreement {
    public static Logger log = LoggerFactory.getLogger(ConsentAgreement.class, "ConsentAgreementUtil");

    /**
     * Update consent information
     *
     * @param context The context of the application
     */
    public static void saveConsentAgreement(Context context) {
        // The application context must be an AppBean, or this cast throws ClassCastException.
        ConfigStore configStore = ConfigAccess.getInstance((AppBean) context.getApplicationContext());
        // The stored version is the app version code, which checkConsentStatus later compares with
        // the terms version in the resources.
        String phoneNumber = DeviceInfoUtil.getPhoneNumberSafe(context);
        //Updated consent terms version
        configStore.putInt("consentAgreementVersionCode", DeviceInfoUtil.getVersionCode(context));
        //Updated phone number where the consent terms were issued
        if (TextUtils.isEmpty(phoneNumber)) {
            // An unreadable number is saved as "0". Once a real number becomes readable it never
            // equals "0", so full consent is requested again.
            configStore.putString("consentAgreementUserPhoneNumber", "0");
        } else {
            configStore.putString("consentAgreementUserPhoneNumber", phoneNumber);
        }
        // Fixed at 1. The consent checks in this class do not read it.
        configStore.putInt("consentAgreementMessageVersion", 1);
    }

    /**
     * Enum for confirmation type
     */
    public enum ConsentStatus {
        /**
         * The checks return these states; the numbers themselves are not read by the shown code.
         */
        AGREED(0),
        CONSENT_DIALOG(1),
        TERMS_OF_CHANGE_DIALOG(2),
        TUTORIAL_AND_CONSENT_DIALOG_STT(3),
        TUTORIAL_AND_CONSENT_DIALOG_FULL(4);

        private int value;

        ConsentStatus(int value) {
            this.value = value;
        }

        /**
         * Create from the value
         *
         * @param value The value to convert
         * @return The consent status, or null
         */
        public static ConsentStatus fromValue(int value) {
            for (ConsentStatus consentStatus : values()) {
                if (consentStatus.getValue() == value) {
                    return consentStatus;
                }
            }
            return null;
        }

        /**
         * Get the value
         *
         * @return int
         */
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Enum for terms type
     */
    public enum TermsType {
        /**
         * Unlike the other enums here, this one has no lookup by value.
         */
        TERMS_OF_USE_STT(0),
        TERMS_OF_USE_FULL(1),
        CONFIRM_TERMS_OF_USE_STT(2),
        CONFIRM_TERMS_OF_USE_DL(3);

        private int value;

        TermsType(int value) {
            this.value = value;
        }
    }

    /**
     * Check the updated status of consent information.
     *
     * @param context The context of the application
     * @return The consent status
     */
    public static ConsentStatus checkConsentStatus(Context context) {
        // The checks run in this order. If no consent was ever saved (0), or the phone number
        // changed, full consent is shown. If the resource terms version is newer, the STT tutorial
        // is shown while STT is unconfirmed, and the terms-change dialog otherwise.
        ConfigStore configAccess = ConfigAccess.getInstance(context);
        //Get string resource file
        ResourceConfig config = ResourceConfig.getInstance();

        // If the version code of the terms of use information stored in setting is 0 , display consent screen (all terms of use)
        int consentPreviousVersionCode = configAccess.getInt(
                "consentAgreementVersionCode", 0);
        //Check if consent status acquisition is required or not.
        if (consentPreviousVersionCode == 0) {
            return ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_FULL;
        }
        // Retrieve and compare telephone numbers.
        String userPhoneNumber = DeviceInfoUtil.getPhoneNumberSafe(context);
        String consentPreviousUserPhoneNumber = configAccess.getString(
                "consentAgreementUserPhoneNumber", null);
        //Version code of the terms of use in the resources
        int previousVersionCode = config.getInt(context,
                R.integer.terms_version_code);
        //Confirm the consent status (telephone number)
        if (!TextUtils.isEmpty(userPhoneNumber)
                && !userPhoneNumber.equals(consentPreviousUserPhoneNumber)) {
            return ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_FULL;
        }
        //Compare the saved version code with the terms version code in the resources.
        if (consentPreviousVersionCode < previousVersionCode) {
            // STT terms of use not yet confirmed.
            if (getSttAgreementState(context) == SttAgreementState.UNCONFIRMED) {
                return ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_STT;
            } else {
                return ConsentStatus.TERMS_OF_CHANGE_DIALOG;
            }
        }

        // - Consent received - Not displayed
        return ConsentStatus.AGREED;
    }

    /**
     * Check the consent information
     *
     * @param context The context of the application
     * @return The consent status
     */
    public static ConsentStatus checkConsentInfo(Context context) {
        // Same checks as checkConsentStatus, but this never returns TERMS_OF_CHANGE_DIALOG. A
        // newer terms version with STT already answered yields AGREED.
        ConfigStore configAccess = ConfigAccess.getInstance(context);
        //Get string resource file
        ResourceConfig config = ResourceConfig.getInstance();

        int consentPreviousVersionCode = configAccess.getInt(
                "consentAgreementVersionCode", 0);
        //Check if consent status acquisition is required or not.

        if (consentPreviousVersionCode == 0) {
            return ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_FULL;
        }
        // Retrieve and compare telephone numbers.
        String userPhoneNumber = DeviceInfoUtil.getPhoneNumberSafe(context);
        String consentPreviousUserPhoneNumber = configAccess.getString(
                "consentAgreementUserPhoneNumber", null);

        //Confirm the consent status (telephone number)
        if (!TextUtils.isEmpty(userPhoneNumber)
                && !userPhoneNumber.equals(consentPreviousUserPhoneNumber)) {
            return ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_FULL;
        }
        //Compare the saved version code with the terms version code in the resources.
        if (consentPreviousVersionCode < config.getInt(context, R.integer.terms_version_code)
                && getSttAgreementState(context) == SttAgreementState.UNCONFIRMED) {
            return ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_STT;
        }

        // - Consent received - Not displayed
        return ConsentStatus.AGREED;
    }

    /**
     * Enum for the consent status of STT
     */
    public enum SttAgreementState {
        /**
         * Stored as ints under "sttAgreementState", so existing values must not be renumbered.
         */
        UNCONFIRMED(0), AGREED(1), NOT_AGREED(2);

        private int value;

        SttAgreementState(int value) {
            this.value = value;
        }

        /**
         * Create from the value
         *
         * @param value int
         * @return The STT agreement state, or null
         */
        public static SttAgreementState fromValue(int value) {
            for (SttAgreementState sttAgreementState : values()) {
                if (sttAgreementState.getValue() == value) {
                    return sttAgreementState;
                }
            }
            return null;
        }

        /**
         * Get the value
         *
         * @return int
         */
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Return the saved STT agreement state.
     *
     * @param context The context of the application
     * @return The STT agreement state
     */
    public static SttAgreementState getSttAgreementState(Context context) {
        ConfigStore configAccess = ConfigAccess.getInstance(context);

        // A missing key reads as UNCONFIRMED. A stored value outside 0 to 2 makes fromValue return
        // null, which equals no state.
        int stateValue = configAccess.getInt("sttAgreementState",
                SttAgreementState.UNCONFIRMED.getValue());
        return SttAgreementState.fromValue(stateValue);
    }

    /**
     * Enum of STT terms of use
     */
    public enum TermsAgreementState {
        /**
         * Each value maps to an int through getValue, and fromValue returns null for an unknown
         * int.
         */
        TERMS_OF_USE_STT_AGREE(0),
        TERMS_OF_USE_STT_NOT_AGREE(1),
        TERMS_OF_USE_AGREE(2),
        TERMS_OF_USE_RESPONDED(3);

        private int value;

        TermsAgreementState(int value) {
            this.value = value;
        }

        /**
         * Create from the value
         *
         * @param value int
         * @return The terms of use state, or null
         */
        public static TermsAgreementState fromValue(int value) {
            for (TermsAgreementState termsAgreementState : values()) {
                if (termsAgreementState.getValue() == value) {
                    return termsAgreementState;
                }
            }
            return null;
        }

        /**
         * Get the value
         *
         * @return int
         */
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Save the STT agreement state
     *
     * @param context The context of the application
     * @param state   The STT agreement state to save
     */
    public static void setSttAgreementState(Context context, SttAgreementState state) {
        ConfigStore configAccess = ConfigAccess.getInstance(context);
        // state must not be null.
        configAccess.putInt("sttAgreementState", state.getValue());
    }
}
