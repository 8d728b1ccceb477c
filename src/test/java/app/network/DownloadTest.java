/*
 * Robolectric tests of the manual update path against a local voice-mail server. Most tests start
 * a server, deliver two messages, tap the update menu and then check the dialog text, the server
 * inbox, the saved files and the database. tearDown stops whichever server a test started. One
 * further test checks that a failing database script does not leave its transaction open.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import R.DbHelper;
import R.ListViewQueryManager;
import app.util.StorageDirUtil;
import host.Amr;
import host.Host;
import host.HostTest;
import host.VoiceMailServer;
import jp.norvemex.mb.amcn.R;

public class DownloadTest extends HostTest {

    private VoiceMailServer mail;

    @Before
    public void setUp() throws Exception {
        Host.returningUser(app, true);
    }

    @After
    public void tearDown() {
        // Null when the test never started a server, as in the network-error case.
        if (mail != null) {
            mail.stop();
        }
    }

    @Test
    public void aFailedDatabaseScriptLeavesNoTransactionOpen() {
        DbHelper helper = DbHelper.getInstance(app);
        SQLiteDatabase db = helper.getWritableDatabase();

        // The script is expected to fail, and the next assertion shows the failure left no
        // transaction open on the writable database.
        assertThrows(SQLException.class, () -> helper.runScripts(db, "sql/create"));
        assertFalse(db.inTransaction());
    }

    /**
     * Launches the main screen, taps update and waits until a dialog is up while the downloading
     * text is gone, which means the result dialog of the finished run, whatever that result is.
     */
    private Activity update() {
        Activity activity = Host.launch(app);
        shadowOf(activity).clickMenuItem(R.id.id_update);
        Host.settleUntil(() -> Host.topDialog() != null
                && !Host.texts(activity).contains(app.getString(R.string.message_downloading)));
        return activity;
    }

    /**
     * The longer payload carries a recognisable body, so the saved-file check can compare bytes
     * with it.
     */
    private final byte[] longer = Amr.message(4000, "play me".getBytes());

    private void deliverTwo() throws Exception {
        mail.deliver("AB1CDE", new Date(1766030400000L), Amr.message(2000, new byte[] {1}));
        mail.deliver("AB1CDE", new Date(1766034000000L), longer);
    }

    @Test
    public void updateBringsTheServersMessagesIntoTheList() throws Exception {
        mail = VoiceMailServer.start();
        deliverTwo();

        Activity activity = update();

        // The result text is the count followed by the result suffix, so two delivered messages
        // give "2" plus the suffix.
        assertTrue(Host.texts(activity).contains("2" + app.getString(R.string.download_result_suffix)));
        assertEquals(0, mail.inboxSize());
        File[] saved = StorageDirUtil.getDownloadDir(app).listFiles((dir, name) -> name.endsWith(".amr"));
        assertEquals(2, saved.length);
        // listFiles gives no fixed order, so either saved file may hold the longer message.
        assertTrue(Arrays.equals(longer, Files.readAllBytes(saved[0].toPath()))
                || Arrays.equals(longer, Files.readAllBytes(saved[1].toPath())));
        assertEquals(2, new ListViewQueryManager(DbHelper.getInstance(app)).countMessages());

        // The list is checked only after the result dialog is confirmed.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        ListView list = activity.findViewById(R.id.id_listview);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void wrongPasswordShowsTheAuthError() throws Exception {
        mail = VoiceMailServer.startWithPassword("another");
        deliverTwo();

        Activity activity = update();

        assertTrue(Host.texts(activity).contains(app.getString(R.string.dlg_get_message_error_auth)));
        // An authentication failure leaves both messages on the server.
        assertEquals(2, mail.inboxSize());
    }

    @Test
    public void noServerShowsTheNetworkError() {
        // No server was started, so the connection itself fails.
        Activity activity = update();

        assertTrue(Host.texts(activity).contains(app.getString(R.string.dlg_get_message_error_network)));
    }

    @Test
    public void cancelStopsTheRunAndClosesItsDialog() throws Exception {
        mail = VoiceMailServer.start();
        deliverTwo();
        Activity activity = Host.launch(app);
        shadowOf(activity).clickMenuItem(R.id.id_update);
        // The settle is short, so the run is still going and the downloading dialog is still
        // shown.
        Host.settle(200);
        assertTrue(Host.texts(activity).contains(app.getString(R.string.message_downloading)));

        Host.press(AlertDialog.BUTTON_NEGATIVE);
        Host.settleUntil(() -> Host.topDialog() == null);

        assertNull(Host.topDialog());
        // Cancelled before anything was fetched: both messages stay on the server and none reaches
        // the database.
        assertEquals(2, mail.inboxSize());
        assertEquals(0, new ListViewQueryManager(DbHelper.getInstance(app)).countMessages());
    }
}
