/*
 * Robolectric tests of work the app does without the user. They cover a notice SMS that leads to
 * fetching the message and posting a notification, an ordinary SMS that changes nothing, and
 * moving old voice files after the package is replaced. They also cover refusing to start the main
 * screen while that move is flagged as running, including across recreation. tearDown stops any
 * mail server a test started.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import R.DbHelper;
import R.DbManager;
import R.ListViewQueryManager;
import app.model.ServerSettings;
import app.telephony.ui.AppUtils;
import app.util.StorageDirUtil;
import host.Amr;
import host.ContactsHost;
import host.Host;
import host.HostTest;
import host.VoiceMailServer;
import jp.norvemex.mb.amcn.R;
import jp.norvemex.mb.amcn.activity.AmcnActivity;

public class BackgroundTest extends HostTest {

    /**
     * The caller number carried in the notice, which is expected on the saved row.
     */
    private static final String CALLER = "0311112222";
    /** "Voice Mail", channel bits 5 and 123 (half-width space 1, full-width 0), the time, the caller, year 26. */
    private static final String NOTICE = "Voice Mail\n \u3000 \n12/18 10:15:00\nTEL:" + CALLER
            + "\n    \u3000  \nx\nx\n  \u3000 \u3000";

    private VoiceMailServer mail;

    @Before
    public void setUp() throws Exception {
        Host.returningUser(app, false);
    }

    @After
    public void tearDown() {
        if (mail != null) {
            mail.stop();
        }
    }

    /**
     * All stored messages, read the way the list screen reads them.
     */
    private List<?> rows() {
        return new ListViewQueryManager(DbHelper.getInstance(app)).getAllMessages(app);
    }

    @Test
    public void notificationSmsFetchesTheMessageWithItsCaller() throws Exception {
        // A contact for the caller, so that the list row can show a name instead of the number.
        ContactsHost.add("Alice", CALLER, null);
        mail = VoiceMailServer.start();
        // The delivery time is given in the same +09:00 offset as the time in the notice.
        mail.deliver("05x123", Date.from(ZonedDateTime.parse("2026-12-18T10:15:00+09:00").toInstant()),
                Amr.message(2000, new byte[] {1}));
        Activity activity = Host.launch(app);

        Host.receiveSms(app, "1234", NOTICE);
        // The wait ends once notification 6 is posted, and the checks below expect the fetch to be
        // finished by then.
        Host.settleUntil(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(6) != null);

        List<?> rows = rows();
        assertEquals(1, rows.size());
        // The caller from the notice is stored as the sender number.
        assertEquals(CALLER, ((ServerSettings) rows.get(0)).getPhoneNumberFrom());
        assertEquals(0, mail.inboxSize());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(6));
        TextView name = ((ListView) activity.findViewById(R.id.id_listview)).getChildAt(0).findViewById(R.id.id_sender);
        // The first row shows the contact name looked up from that number.
        assertEquals("Alice", name.getText().toString());
    }

    @Test
    public void anSmsThatIsNoNoticeChangesNothing() {
        Host.receiveSms(app, "1234", "See you at six");
        Host.settle(300);

        assertTrue(rows().isEmpty());
        // No row is stored and no service is started, so ordinary text is not taken for a notice.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void afterAnUpdateTheOldFilesMoveToTheNewFolder() throws Exception {
        // The old layout: the file sits under the external storage root, while the record points
        // at the /mnt/sdcard path.
        File old = new File(Environment.getExternalStorageDirectory(), "amcn/voice/20261218101500AB123.amr");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), Amr.message(2000, new byte[] {1}));
        DbManager.saveRecord(app, Host.PHONE_NUMBER, "20261218101500", "AB123", "1", "/mnt/sdcard/amcn/voice/" + old.getName());

        // The package-replaced broadcast starts the move, and the wait ends when the old file is
        // gone.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Host.settleUntil(() -> !old.exists());

        File moved = new File(StorageDirUtil.getDownloadDir(app), old.getName());
        assertFalse(old.exists());
        assertTrue(moved.exists());
        // The record's path is rewritten to the file's new absolute path.
        assertEquals(moved.getAbsolutePath(), ((ServerSettings) rows().get(0)).getFilePath());
        // The running flag is cleared once the move has finished.
        assertFalse(AppUtils.getInstance().getSavedMigrationRunning(app));
    }

    @Test
    public void theAppDoesNotStartWhileFilesAreMoving() {
        // The flag is set by hand, as if a move were still under way.
        AppUtils.getInstance().setSavedMigrationRunning(app, true);

        Activity activity = Host.launch(app);

        assertTrue(Host.texts(activity).contains(app.getString(R.string.dlg_not_start_due_to_data_migration)));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog finishes the activity instead of showing the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningTheScreenWhileFilesAreMovingStillRefusesTheStart() {
        AppUtils.getInstance().setSavedMigrationRunning(app, true);
        ActivityController<AmcnActivity> screen = Robolectric.buildActivity(AmcnActivity.class).setup();

        // The recreated instance must show the refusal again rather than start normally.
        screen.recreate();
        Host.settle(300);

        assertTrue(Host.texts(screen.get()).contains(app.getString(R.string.dlg_not_start_due_to_data_migration)));
    }
}
