/*
 * Walks the first-run start-up chain of the main screen: the version check against the web stub,
 * the permission explanation and system prompt, the unused-app-permissions prompt, the two-page
 * tutorial and the terms of use. answerPermissions stands in for the system's permission dialog,
 * and launchToTerms drives the whole chain up to the terms so that the tests can accept or decline
 * them. Other tests break the chain at a single step, by restarting the stub with different
 * version values, denying permissions, or stopping the stub before the terms are fetched. Two
 * tests start as returning users instead and check later behaviour: the help menu and the move of
 * files from the old folder.
 */
package jp.norvemex.mb.amcn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import R.DbManager;
import app.util.ConsentAgreement;
import app.util.StorageDirUtil;
import host.Amr;
import host.Host;
import host.HostTest;
import jp.norvemex.mb.amcn.R;
import stubs.WebStub;

public class StartupTest extends HostTest {

    /** Answers the permission prompt the way the system does after the user's choice. */
    private void answerPermissions(Activity activity, int grant) {
        // Reads the most recent permission request the activity made, with its request code and
        // permission list.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // On a grant the permissions are also given to the shadow application, so later
            // permission checks in the app see them; a denial grants nothing.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // Delivers the answer to the activity the way the system would after the user chooses.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Host.settle(300);
    }

    /** From the launcher to the moment the terms are checked: permissions, auto-revoke, tutorial. */
    private Activity launchToTerms() {
        Activity activity = Host.launch(app);
        // The first dialog explains the permissions; its positive button makes the system request
        // that answerPermissions then answers.
        assertTrue(Host.texts(activity).contains(app.getString(R.string.dlg_permission_confirm_for_tiramisu)));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);

        // The unused-app-permissions prompt: go on without changing the setting.
        assertTrue(Host.texts(activity).contains(app.getString(R.string.dlg_auto_revoke_invalid)));
        Host.press(AlertDialog.BUTTON_NEGATIVE);

        // The two tutorial pages, then back to the main screen with RESULT_OK.
        ShadowActivity.IntentForResult tutorialStart = shadowOf(activity).getNextStartedActivityForResult();
        // The tutorial is started for a result, and its intent names TutorialActivity.
        assertEquals(TutorialActivity.class.getName(), tutorialStart.intent.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialStart.intent).setup().get();
        // On page one the close button moves to page two, and the next button there finishes the
        // tutorial, as tutorialBackButtonReturnsToPageOne also shows.
        tutorial.findViewById(R.id.tutorial_close_button).performClick();
        tutorial.findViewById(R.id.tutorial_next_button).performClick();
        assertTrue(tutorial.isFinishing());
        // The tutorial's own result code is passed back with no data intent.
        shadowOf(activity).receiveResult(tutorialStart.intent, shadowOf(tutorial).getResultCode(), null);
        Host.settle(500);
        return activity;
    }

    @Test
    public void newUserAnsweringTheChainReachesTheMessageList() throws Exception {
        Activity activity = launchToTerms();

        // The full terms, agreed.
        Host.click(R.id.button_positive);

        // The message list, still empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_empty).getVisibility());
        // Agreeing to the terms records the AGREED consent status.
        assertEquals(ConsentAgreement.ConsentStatus.AGREED, ConsentAgreement.checkConsentStatus(app));
    }

    @Test
    public void forcedUpdateSendsTheUserToTheStoreAndCloses() throws Exception {
        // The stub is stopped first to free the port, then restarted with 2 and 2 in place of the
        // 1 and 1 that HostTest uses, which makes launch show the forced-update dialog.
        web.stop(0);
        web = WebStub.start(WebStub.PORT, 2, 2);
        Activity activity = Host.launch(app);
        assertTrue(Host.texts(activity).contains(app.getString(R.string.dlg_app_forced_update)));

        Host.press(AlertDialog.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent views the details page for this app's package name.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionsExplainAndClose() throws Exception {
        Activity activity = Host.launch(app);
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // Sets shouldShowRequestPermissionRationale to true for every requested permission before
        // the denial is delivered; the refusal dialog is then expected.
        for (String permission : shadowOf(activity).getLastRequestedPermission().requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);

        assertTrue(Host.texts(activity).contains(app.getString(R.string.dlg_permission_refusal)));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tutorialBackButtonReturnsToPageOne() {
        // Built without an intent, so the tutorial opens on page one by itself.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        View close = tutorial.findViewById(R.id.tutorial_close_button);
        View next = tutorial.findViewById(R.id.tutorial_next_button);
        View back = tutorial.findViewById(R.id.tutorial_back_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        // Page one shows the close button and hides next.
        assertEquals(View.INVISIBLE, next.getVisibility());

        close.performClick();
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());

        back.performClick();
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.INVISIBLE, back.getVisibility());
        // Going back a page does not finish the tutorial.
        assertTrue(!tutorial.isFinishing());
    }

    @Test
    public void decliningTheTermsClosesTheApp() throws Exception {
        Activity activity = launchToTerms();

        // button_negative2 declines the full terms.
        Host.click(R.id.button_negative2);

        assertTrue(activity.isFinishing());
        // Declining leaves the status at TUTORIAL_AND_CONSENT_DIALOG_FULL rather than AGREED.
        assertEquals(ConsentAgreement.ConsentStatus.TUTORIAL_AND_CONSENT_DIALOG_FULL, ConsentAgreement.checkConsentStatus(app));
    }

    @Test
    public void termsThatCannotBeFetchedCloseTheApp() throws Exception {
        Activity activity = Host.launch(app);
        // The stub is stopped only after launch, so the version check has already run but the
        // later terms fetch fails; the field is cleared so that stopHost skips it.
        web.stop(0);
        web = null;
        Host.press(AlertDialog.BUTTON_POSITIVE);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult tutorialStart = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the tutorial with RESULT_OK directly instead of building and clicking through
        // it.
        shadowOf(activity).receiveResult(tutorialStart.intent, Activity.RESULT_OK, null);
        Host.settle(500);

        assertTrue(Host.texts(activity).contains(app.getString(R.string.dlg_terms_of_use_get_failed)));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpMenuOpensTheHelpPage() throws Exception {
        // Starts as a returning user, so launch opens on the empty list.
        Host.returningUser(app, true);
        Activity activity = Host.launch(app);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_empty).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.id_help);

        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help intent views the address held in the ServiceTutorial string resource.
        assertEquals(app.getString(R.string.ServiceTutorial), help.getDataString());
    }

    @Test
    public void filesLeftInTheOldFolderMoveBeforeTheListOpens() throws Exception {
        Host.returningUser(app, false);
        // The recording is placed in amcn/voice under the external storage directory, and its
        // record points to the matching /mnt/sdcard path.
        File old = new File(Environment.getExternalStorageDirectory(), "amcn/voice/20261218101500AB123.amr");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), Amr.message(2000, new byte[] {1}));
        DbManager.saveRecord(app, Host.PHONE_NUMBER, "20261218101500", "AB123", "1", "/mnt/sdcard/amcn/voice/" + old.getName());

        Activity activity = Host.launch(app);
        // Gives start-up time to move the file into the download directory before the list is
        // checked.
        Host.settle(1000);

        assertTrue(new File(StorageDirUtil.getDownloadDir(app), old.getName()).exists());
        assertEquals(1, ((ListView) activity.findViewById(R.id.id_listview)).getCount());
    }
}
