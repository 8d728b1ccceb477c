/*
 * Runs the settings screen: it inflates preferences from an XML resource, wires click listeners on
 * them and reacts to each click. The roaming checkbox gates the download checkbox. Clicks on terms
 * of use and on speech-to-text start an asynchronous TermsOfUseCheckTask, and its result returns
 * through onTermsResult, which uses pendingTermsType to pick the dialog. Every dialog is shown
 * through AppUtils under a string tag with this fragment as callback. The dialogShowing flag is
 * set before a dialog opens and is cleared by the button callbacks and by onPause. The stopped
 * flag, set in onStop and cleared in onResume, keeps dialogs from opening while the fragment is
 * stopped.
 */
package app.preferences;

import jp.norvemex.mb.amcn.R;
import app.config.ConfigAccess;
import app.config.ConfigStore;
import dialog.AlertDialogFragment;
import app.log.Logger;
import app.log.LoggerFactory;
import app.network.OperationResult;
import app.task.TermsOfUseCheckTask;
import app.telephony.ui.AppUtils;
import app.util.ConsentAgreement;
import app.util.DeviceInfoUtil;
import app.util.DownloadModeUtil;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

public class PreferenceSettingFragment extends PreferenceFragment
implements
    Preference.OnPreferenceClickListener,
    AlertDialogFragment.DialogCallback,
    TermsOfUseCheckTask.TermsOfUseListener
{

    public static Logger logger = LoggerFactory.getLogger(PreferenceSettingFragment.class, "PreferenceSettingFragment");

    private CheckBoxPreference roamingPreference;

    private CheckBoxPreference downloadPreference;

    private CheckBoxPreference speechToTextEnabledPreference;

    private CheckBoxPreference speechToTextPreference;

    private ConfigStore settingsStore;

    // Set while a dialog is shown or being prepared, so that it is not opened twice.
    private AtomicBoolean dialogShowing = new AtomicBoolean(false);

    /**
     * Kept apart from dialogShowing: this flag tracks only the onStop/onResume lifecycle and is
     * read through isActive.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    // Which terms-of-use dialog to show once the terms check completes.
    private ConsentAgreement.TermsType pendingTermsType = null;

    /**
     * Pieces of the open-source license text that buildOpenSourceLicenseText joins; the asset file
     * names are read from inside LICENSE_DIR.
     */
    private final String APP_NAME = "javamail-android";
    private final String ADTIONAL_JAR_NAME = "additional.jar";
    private final String MAIL_JAR_NAME = "mail.jar";
    private final String MAIL_JAR_URL = "https://code.google.com/archive/p/javamail-android/source/default/source";
    private final String ACTIVATION_JAR_NAME = "activation.jar";
    private final String ACTIVATION_JAR_URL = "https://code.google.com/archive/p/javamail-android/source/default/source";
    private final String LICENSE_DIR = "OSSLicense/";
    private final String APACHE_LICENSE_FILE = "apache_LICENSE-2.0.txt";
    private final String CDDL_LICENSE_FILE = "CDDL.txt";
    private final String GPL_LICENSE_FILE = "gpl-2.0.txt";
    final String LIST_PREFIX = "- ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before addPreferencesFromResource so that any preference-file name it sets is in
        // place when the XML preferences are inflated and bind their stored values.
        ConfigAccess.setPreferencesName(this);
        addPreferencesFromResource(R.xml.preferences);

        // Built from the application context, so the store does not keep the activity alive.
        settingsStore = ConfigAccess.getInstance(getActivity().getApplicationContext());

        // Each preference is looked up by a key taken from string resources; a key missing from
        // R.xml.preferences makes findPreference return null and the next call fail.
        roamingPreference = (CheckBoxPreference)findPreference(getResources().getText(
                R.string.settings_use_cellular_connection));
        roamingPreference.setOnPreferenceClickListener(this);

        downloadPreference = (CheckBoxPreference)findPreference(getResources().getText(
                R.string.settings_per_download_title));
        downloadPreference.setOnPreferenceClickListener(this);

        // Gets no click listener, unlike the other checkboxes; updateSpeechToTextPreference only
        // moves it into or out of the category.
        speechToTextEnabledPreference = (CheckBoxPreference)findPreference(getResources().getText(
                        R.string.settings_speech_to_text_enabled));

        speechToTextPreference = (CheckBoxPreference)findPreference(getResources().getText(
                        R.string.settings_speech_to_text_title));
        speechToTextPreference.setOnPreferenceClickListener(this);

        PreferenceScreen prefversion =
                (PreferenceScreen)findPreference(getResources().getText(R.string.settings_information_version));
        prefversion.setSummary(DeviceInfoUtil.getVersionName(getActivity().getApplicationContext()));

        PreferenceScreen prefprivacy =
                (PreferenceScreen)findPreference(getResources().getText(R.string.settings_information_privacy));
        prefprivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Any exception, such as no installed app handling ACTION_VIEW for the URL, is
                    // logged and ignored; returning true marks the click as handled.
                    Uri uri = Uri.parse(getResources().getString(R.string.url_privacy_policy));
                    Intent launchPrivacyWebPage = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(launchPrivacyWebPage);
                }
                catch (Exception e) {
                    logger.error(e.toString());
                }
                return true;
            }

        });


        PreferenceScreen prefTermsOfUse =
                (PreferenceScreen)findPreference(getResources().getText(R.string.settings_information_termsofuse));
        prefTermsOfUse.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A second tap while a dialog is up, or while the network check is still running,
                // does nothing, because the flag is set before the asynchronous check starts.
                if (dialogShowing.get()) {
                    return true;
                }

                dialogShowing.set(true);
                // Records CONFIRM_TERMS_OF_USE_DL, so a successful check shows the read-only terms
                // dialog tagged confirm_terms_of_use_dl.
                setTermsType(true);
                checkTermsOfUse();
                return true;
            }

        });


        PreferenceScreen prefOpenSourceLicense =
        (PreferenceScreen)findPreference(getResources().getText(R.string.settings_information_open_source_license));
        prefOpenSourceLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (dialogShowing.get()) {
                    return true;
                }

                dialogShowing.set(true);
                showOpenSourceLicenseDialog();
                return true;
            }

        });

        // Sets the starting state from the stored values: with roaming unchecked, the download box
        // starts unchecked and disabled.
        updateRoamingPreferences();

        updateSpeechToTextPreference();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets isActive pass again once the fragment is back in the foreground.
        stopped.set(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the guard and dismisses each dialog by the same tags used when showing them, so
        // no dialog outlives the pause and the next click can open one again.
        dialogShowing.set(false);

        dismissDialog("download_global");
        dismissDialog("confirm_terms_of_use_dl");
        dismissDialog("confirm_terms_of_use_stt");
        dismissDialog("confirm_terms_of_use_get_failed");
        dismissDialog("terms_of_use_stt");
        dismissDialog("open_source_license");
    }

    @Override
    public void onStop() {
        super.onStop();
        // With this set, a terms-check result that arrives after the fragment stops shows no
        // dialog.
        stopped.set(true);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Three separate key checks; a click matches at most one of them. The checkbox has already
        // flipped its state before this listener runs, so isChecked reads the new value. Returning
        // false leaves the click to the default handling.
        try {
            logger.debug("onPreferenceClick START");

            if (preference.getKey().equals(downloadPreference.getKey())) {
                optionDownloadDialog();
            }
            if (preference.getKey().equals(roamingPreference.getKey())) {
                updateRoamingPreferences();
            }
            if (preference.getKey().equals(speechToTextPreference.getKey())) {
                // The speech-to-text box flips even when this click is ignored;
                // showTermsOfUseSttDialog unchecks it only when the check runs.
                if (dialogShowing.get()) {
                    return false;
                }

                dialogShowing.set(true);
                setTermsType(false);
                checkTermsOfUse();
            }
        } finally {
            logger.debug("onPreferenceClick END");
        }

        return false;
    }

    private void optionDownloadDialog() {
        // The notice appears only when the attention flag (default true) and the download-kind
        // flag (default false) are both true; otherwise the user's toggle of the download box
        // stands. The keys are used as stored and must match other code that reads them.
        if (settingsStore.getBoolean("glovalRoamingAttention", true)
                && settingsStore.getBoolean("glovalDownloadKind", false)) {
            showRoamingAttentionDialog();
        }
    }

    /**
     * Unchecking roaming forces the download box off and disables it; checking roaming only
     * enables it again and leaves it unchecked.
     */
    void updateRoamingPreferences() {
        try {
            logger.debug("START");

            if (!roamingPreference.isChecked()) {
                downloadPreference.setChecked(false);
                downloadPreference.setEnabled(false);
            }
            else {
                downloadPreference.setEnabled(true);
            }

        } finally {
            logger.debug("END");
        }

    }

    private void checkTermsOfUse() {
        // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead of waiting in
        // the default serial queue; the result comes back to onTermsResult.
        new TermsOfUseCheckTask(getActivity().getApplicationContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showRoamingAttentionDialog() {
        try {
            logger.debug("showRoamingAttention START");

            AppUtils app = AppUtils.getInstance();

            Resources res = getActivity().getApplication().getResources();

            // The download box is cleared before asking, and only a positive click on
            // download_global checks it again, so a cancel leaves it off.
            downloadPreference.setChecked(false);

            // This path has its own guard because onPreferenceClick reaches it without setting
            // dialogShowing, unlike the other dialogs.
            if (!dialogShowing.get()) {
                dialogShowing.set(true);
                app.showDialogWithFragment(
                        getActivity() ,
                        "download_global",
                        res.getString(R.string.dialog_title_download),
                        null,
                        res.getString(R.string.dialog_download_ok),
                        res.getString(R.string.cancel),
                        null,
                        true,
                        true,
                        this);
            }
        } finally {
            logger.debug("showRomingAttention END");
        }
    }

    private void showTermsOfUseDialog(String tag) {

        try {
            logger.debug("showTermsOfUseDialog START tag = " + tag);

            AppUtils app = AppUtils.getInstance();

            // When the fragment is stopped or detached, no dialog opens, and dialogShowing stays
            // set until onPause clears it, since no button callback will come.
            if (!isActive()) return;
            Resources res = getActivity().getApplication().getResources();
            app.showDialogWithFragment(
                    getActivity() ,
                    tag,
                    res.getString(R.string.dialog_terms_of_use_msg),
                    null,
                    res.getString(R.string.ok),
                    null,
                    null,
                    true,
                    true,
                    this);
        } finally {
            logger.debug("showTermsOfUseDialog END");
        }
    }

    private void showOpenSourceLicenseDialog() {
        try {
            logger.debug("showOpenSourceLicenseDialog Start");

            AppUtils app = AppUtils.getInstance();
            Resources res = getActivity().getApplication().getResources();

            if (!isActive()) return;
            // The license text is built on every opening, so all three asset files are read each
            // time.
            app.showDialogWithFragment(
                    getActivity(),
                    "open_source_license",
                    res.getString(R.string.name_of_open_source_license),
                    buildOpenSourceLicenseText(),
                    res.getString(R.string.ok),
                    null,
                    null,
                    true,
                    false,
                    this);
        } finally {
            logger.debug("showOpenSourceLicenseDialog END");
        }
    }

    /**
     * Shown for any result other than RESULT_SUCCESS; pendingTermsType is left as it was.
     */
    private void showGetFailedTermsOfUseDialog() {

        try {
            logger.debug("showGetFailedTermsOfUseDialog START");

            AppUtils app = AppUtils.getInstance();

            if (!isActive()) return;
            Resources res = getActivity().getApplication().getResources();
            app.showDialogWithFragment(
                    getActivity() ,
                    "confirm_terms_of_use_get_failed",
                    res.getString(R.string.dialog_failed_terms_of_use_title),
                    res.getString(R.string.dialog_failed_terms_of_use_msg),
                    res.getString(R.string.ok),
                    null,
                    null,
                    true,
                    false,
                    this);
        } finally {
            logger.debug("showGetFailedTermsOfUseDialog END");
        }
    }

    private void showTermsOfUseSttDialog() {

        try {
            logger.debug("showTermsOfUseSTTDialog START");

            AppUtils app = AppUtils.getInstance();

            // The box stays unchecked until the user agrees; onPositiveClick then swaps in the
            // enabled preference instead of rechecking this one.
            speechToTextPreference.setChecked(false);

            if (!isActive()) return;
            Resources res = getActivity().getApplication().getResources();
            app.showDialogWithFragment(
                    getActivity() ,
                    "terms_of_use_stt",
                    res.getString(R.string.dialog_terms_of_use_msg),
                    null,
                    res.getString(R.string.agree),
                    res.getString(R.string.do_not_agree),
                    null,
                    true,
                    true,
                    this);
        } finally {
            logger.debug("showTermsOfUseSTTDialog END");
        }
    }

    private boolean isActive() {
        // True from creation until onStop and again after onResume, as long as the fragment is not
        // detached.
        return  !isDetached() && !stopped.get();
    }

    private void dismissDialog(String tag) {
        // Null when the dialog was never shown or is already gone; the instanceof test also
        // rejects null.
        Fragment dialog = getActivity().getFragmentManager().findFragmentByTag(tag);

        if (dialog != null && dialog instanceof DialogFragment) {
            ((DialogFragment)dialog).dismiss();
        }
    }

    private String buildOpenSourceLicenseText() {
        final AssetManager assets = getActivity().getAssets();

        String apache = readAssetText(assets, LICENSE_DIR + APACHE_LICENSE_FILE);
        String cddl = readAssetText(assets, LICENSE_DIR + CDDL_LICENSE_FILE);
        String gpl = readAssetText(assets, LICENSE_DIR + GPL_LICENSE_FILE);

        final String END = getActivity().getApplication().getResources().getString(R.string.app_tb_config_end_of_open_source_license);

        // Order: app name, additional.jar with the Apache text, then mail.jar and activation.jar,
        // each with its name, the END string and both CDDL and GPL texts, so those two texts
        // appear twice.
        String items =
                APP_NAME
                + "\n\n"
                + LIST_PREFIX + ADTIONAL_JAR_NAME
                + "\n\n"
                + apache
                + "\n\n"
                + LIST_PREFIX + MAIL_JAR_NAME + "\n"
                + MAIL_JAR_URL
                + "\n\n"
                + MAIL_JAR_NAME
                + END
                + "\n\n"
                + cddl
                + "\n\n"
                + gpl
                + "\n\n"
                + LIST_PREFIX + ACTIVATION_JAR_NAME + "\n"
                + ACTIVATION_JAR_URL
                + "\n\n"
                + ACTIVATION_JAR_NAME
                + END
                + "\n\n"
                + cddl
                + "\n\n"
                + gpl
                + "\n\n";
        return items;
    }

    private String readAssetText(final AssetManager assets, String fileName) {
        StringBuilder text = new StringBuilder();
        // The reader uses the platform default charset, which is UTF-8 on Android. Each line is
        // appended with "\n", so line endings become "\n" and the text always ends with one.
        try (InputStream input = assets.open(fileName);
                InputStreamReader inputReader = new InputStreamReader(input);
                BufferedReader buffer = new BufferedReader(inputReader);) {

            for (String line = buffer.readLine(); line != null; line = buffer.readLine()) {
                text.append(line + "\n");
            }
            return text.toString();
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked exception that passes up through
            // showOpenSourceLicenseDialog to the click listener.
            throw new RuntimeException(e);
        }
    }

    /**
     * Called just before checkTermsOfUse, so onTermsResult finds the type of the click that
     * started the check.
     */
    private void setTermsType(boolean isDownload) {
        if (isDownload) {
            pendingTermsType = ConsentAgreement.TermsType.CONFIRM_TERMS_OF_USE_DL;
            return;
        }
        pendingTermsType = ConsentAgreement.TermsType.TERMS_OF_USE_STT;
    }

    @Override
    public void onTermsResult(OperationResult result) {
        logger.debug("onCompleteTermsOfUseCheck status = " + result);

        // On success, TERMS_OF_USE_STT opens the agree/disagree dialog. Any other value, null
        // included, opens a read-only terms dialog: CONFIRM_TERMS_OF_USE_STT uses the
        // confirm_terms_of_use_stt tag, and everything else uses confirm_terms_of_use_dl.
        if (result == OperationResult.RESULT_SUCCESS) {
            if (pendingTermsType == ConsentAgreement.TermsType.TERMS_OF_USE_STT) {
                showTermsOfUseSttDialog();
            } else {
                String dialogTag = (pendingTermsType == ConsentAgreement.TermsType.CONFIRM_TERMS_OF_USE_STT ?
                        "confirm_terms_of_use_stt"
                        : "confirm_terms_of_use_dl");
                showTermsOfUseDialog(dialogTag);
            }
            // Cleared only after success; after a failure the old value stays until the next
            // setTermsType overwrites it.
            pendingTermsType = null;
        } else {
            showGetFailedTermsOfUseDialog();
        }
    }

    @Override
    public void onPositiveClick(String tag, Bundle extra) {
        logger.debug("onPositiveButtonClicked tag = " +tag);

        Context context = getActivity().getApplicationContext();

        // Each dialog's OK lands here. For the license, failure and read-only terms dialogs,
        // clearing the guard is the only effect.
        dialogShowing.set(false);

        if ("download_global".equals(tag)) {
            downloadPreference.setChecked(true);
            // A ticked box in the dialog stores false, so optionDownloadDialog shows the notice no
            // more.
            boolean isChecked = extra.getBoolean("param_extra_checked");
            // Example: with the dialog's box ticked, isChecked is true and false is stored, so the
            // next download click skips the notice.
            settingsStore.putBoolean("glovalRoamingAttention", !isChecked);
        }
        else if ("terms_of_use_stt".equals(tag)) {
            // The agreement is stored first, so the isSpeechToTextAgreed check inside
            // updateSpeechToTextPreference sees it, and then the broadcast lets any receiver
            // registered for this action refresh its list.
            ConsentAgreement.setSttAgreementState(context, ConsentAgreement.SttAgreementState.AGREED);

            updateSpeechToTextPreference();

            Intent intent = new Intent();
            intent.setAction("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.UPDATE");
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onDialogNegativeClick(String tag, Bundle extra) {
        // Negative and cancel only clear the guard; boxes that were unchecked before the dialog
        // stay unchecked.
        dialogShowing.set(false);
    }

    @Override
    public void onDialogCancelled(String tag, Bundle extra) {
        dialogShowing.set(false);
    }

    /**
     * Once agreement is stored, the prompting checkbox is replaced by the enabled one; otherwise
     * the enabled one is removed and the prompting one stays. removePreference of an item absent
     * from the category changes nothing, so repeated calls are harmless.
     */
    private void updateSpeechToTextPreference() {
        Context context = getActivity().getApplicationContext();

        logger.debug("enable speechToText:" + DownloadModeUtil.isSpeechToTextAgreed(context));
        PreferenceCategory category = (PreferenceCategory)findPreference(getResources()
                .getText(R.string.settings_mbl));
        if (DownloadModeUtil.isSpeechToTextAgreed(context)) {
            category.removePreference(speechToTextPreference);
            category.addPreference(speechToTextEnabledPreference);
        }
        else {
            category.removePreference(speechToTextEnabledPreference);
        }
    }
}
