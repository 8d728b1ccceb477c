/*
 * Robolectric tests of the settings screen as the main screen's menu opens it. open follows the
 * intent started by the menu into PreferenceSetting and finds its preference fragment. tap and
 * click find a row by matching adapter items against the preference with a given key, and only tap
 * waits afterwards. Tests then check the stored download, roaming and speech-to-text state, the
 * dialogs shown and the licence texts.
 */
package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.telephony.ui.AppUtils;
import app.util.ConsentAgreement;
import app.util.DownloadModeUtil;
import host.Host;
import host.HostTest;
import jp.norvemex.mb.amcn.R;
import jp.norvemex.mb.amcn.activity.PreferenceSetting;

public class SettingsTest extends HostTest {

    /**
     * Kept so that a test can drive the screen through pause, stop and destroy while a request is
     * still pending.
     */
    private ActivityController<PreferenceSetting> controller;
    private PreferenceSetting settings;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        Host.returningUser(app, false);
    }

    /** The settings screen as the main screen's menu opens it. */
    private void open() {
        Activity main = Host.launch(app);
        shadowOf(main).clickMenuItem(R.id.id_option);
        Intent start = shadowOf(main).getNextStartedActivity();
        // Built from the intent the menu actually started, so any extras the main screen adds
        // reach the settings screen.
        controller = Robolectric.buildActivity(PreferenceSetting.class, start).setup();
        settings = controller.get();
        Host.settle(200);
        // The fragment is looked up after settling, once it sits in its frame.
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.prefference_frame);
    }

    private Preference preference(int key) {
        // Keys are string resources; the result is null when the preference is not on the screen,
        // which the speech-to-text test relies on.
        return fragment.findPreference(app.getString(key));
    }

    /** Taps a row of the settings list. */
    private void tap(int key) {
        click(key);
        Host.settle(300);
    }

    /**
     * Matches by identity against each adapter item, so the row position need not be known; a key
     * with no row fails the test.
     */
    private void click(int key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + app.getString(key));
    }

    @Test
    public void turningOffCellularDownloadStopsAutomaticDownloads() {
        open();
        // Local download starts enabled, so the tap below turns it off.
        assertTrue(DownloadModeUtil.isLocalDownloadEnabled(app));

        tap(R.string.settings_use_cellular_connection);

        assertFalse(DownloadModeUtil.isLocalDownloadEnabled(app));
        // Turning it off also switches the mode to manual, and unchecks and disables the roaming
        // option.
        assertEquals(DownloadModeUtil.DownloadMode.MANUAL, DownloadModeUtil.getDownloadMode(app));
        CheckBoxPreference roaming = (CheckBoxPreference) preference(R.string.settings_per_download_title);
        assertFalse(roaming.isChecked());
        assertFalse(roaming.isEnabled());
    }

    @Test
    public void roamingDownloadAsksOnceAndIsKeptWhenAgreed() {
        open();

        tap(R.string.settings_per_download_title);
        assertTrue(Host.texts(settings).contains(app.getString(R.string.dialog_text_download)));
        ((CheckBox) Host.topDialog().findViewById(R.id.checkbox)).setChecked(true);
        // Confirming with the box checked stores glovalRoamingAttention as false; the read below
        // defaults to true, so it would fail if nothing had been stored.
        Host.press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(((CheckBoxPreference) preference(R.string.settings_per_download_title)).isChecked());
        assertTrue(AppUtils.getInstance().isGlobalDownloadKind(app));
        assertFalse(app.getSharedPreferences("jp.norvemex.mb.amcn.conf.Config", 0).getBoolean("glovalRoamingAttention", true));
    }

    @Test
    public void speechToTextNeedsTheTermsAndThenIsOffered() {
        open();
        // Before the terms are agreed, the enable switch is not on the screen at all.
        assertNull(preference(R.string.settings_speech_to_text_enabled));

        tap(R.string.settings_speech_to_text_title);
        Host.click(R.id.button_positive);

        assertEquals(ConsentAgreement.SttAgreementState.AGREED, ConsentAgreement.getSttAgreementState(app));
        assertTrue(DownloadModeUtil.isSpeechToTextEnabled(app));
        assertNotNull(preference(R.string.settings_speech_to_text_enabled));
    }

    @Test
    public void aTermsCheckThatAnswersAfterTheScreenIsLeftShowsNothing() {
        open();
        // Clicks without settling and then destroys the screen at once, so the terms check answers
        // only after the screen is gone.
        click(R.string.settings_speech_to_text_title);
        controller.pause().stop().destroy();
        Host.settle(300);

        // The same leave-early steps run again after web.stop(0).
        web.stop(0);
        open();
        click(R.string.settings_speech_to_text_title);
        controller.pause().stop().destroy();
        Host.settle(300);

        // In neither round may the late answer turn speech to text on.
        assertFalse(DownloadModeUtil.isSpeechToTextEnabled(app));
    }

    @Test
    public void licencesShowTheBundledTexts() {
        open();

        tap(R.string.settings_information_open_source_license);

        // All visible texts are joined, so a licence text spread over several views still matches.
        String shown = String.join("\n", Host.texts(settings));
        assertTrue(shown.contains(app.getString(R.string.name_of_open_source_license)));
        assertTrue(shown.contains("Apache License"));
        assertTrue(shown.contains("COMMON DEVELOPMENT AND DISTRIBUTION LICENSE"));
    }
}
