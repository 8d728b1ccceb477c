/*
 * Drives the main message list under Robolectric. Each test seeds downloaded messages through
 * Messages.downloaded, launches the app with Host.launch, then taps row buttons and checks the
 * database, the files on disk and the views. HostTest has already prepared the app and started the
 * web stub, and setUp then makes the device a returning user, so each launch opens straight on the
 * list. Row buttons are tapped through click, which lets time pass so the row's handlers have run
 * before anything is asserted. Rows are reached as ListView children, so only rows that are laid
 * out can be used.
 */
package app.tracklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.time.Duration;

import R.DbHelper;
import R.ListViewQueryManager;
import app.settings.AudioRouteSettings;
import host.ContactsHost;
import host.Host;
import host.HostTest;
import host.Messages;
import jp.norvemex.mb.amcn.R;

public class MessageListTest extends HostTest {

    /**
     * The number the notification names, added as a contact in the first test; the dial intent is
     * expected to carry "tel:" followed by it.
     */
    private static final String CALLER = "0311112222";

    @Before
    public void setUp() throws Exception {
        Host.returningUser(app, false);
    }

    /**
     * Passes the date as the recording's words too, so each seeded message has different content.
     */
    private File message(String date, int millis) throws Exception {
        return Messages.downloaded(app, CALLER, date, millis, date);
    }

    /**
     * getChildAt counts laid-out child views, not adapter positions, so index 0 is the top row on
     * screen.
     */
    private View row(Activity activity, int index) {
        return ((ListView) activity.findViewById(R.id.id_listview)).getChildAt(index);
    }

    /** A tap, then the user waits a moment, as the row buttons ignore double taps. */
    private void click(View row, int id) throws InterruptedException {
        row.findViewById(id).performClick();
        // Advances both real time and the looper's clock by 550 ms, so a second click later in the
        // same test falls outside the double-tap window and work posted by this click has run.
        Thread.sleep(550);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
    }

    @Test
    public void rowsShowTheCallerAndMoreLoadAtTheEnd() throws Exception {
        ContactsHost.add("Alice", CALLER, null);
        for (int i = 0; i < 25; i++) {
            // For i from 0 to 24 the format yields "20261201101500" up to "20261225101500", giving
            // 25 messages at 10:15 on consecutive days.
            message(String.format("202612%02d101500", i + 1), 2000);
        }

        Activity activity = Host.launch(app);
        ListView list = activity.findViewById(R.id.id_listview);
        // Only 21 of the 25 messages are in the adapter after launch; the rest load when the end
        // of the list is reached.
        assertEquals(21, list.getCount());
        View first = row(activity, 0);
        assertEquals("Alice", ((TextView) first.findViewById(R.id.id_sender)).getText().toString());
        // The top row is the newest message; the ids say elapsed and remaining, but these views
        // show the date and the time.
        assertEquals("2026/12/25", ((TextView) first.findViewById(R.id.elapsedTextView)).getText().toString());
        assertEquals("10:15", ((TextView) first.findViewById(R.id.remainingTextView)).getText().toString());

        // Selecting position 20, the last one loaded, reaches the end of the list, and settleUntil
        // waits for the next load to bring the count to 25.
        list.setSelection(20);
        Host.settleUntil(() -> list.getCount() == 25);

        assertEquals(25, list.getCount());
    }

    @Test
    public void playingForASecondMarksTheMessageRead() throws Exception {
        message("20261218101500", 3000);
        Activity activity = Host.launch(app);
        // The adapter item is a ServerSettings record, and its id is the database key that
        // isUnread looks up.
        long id = ((app.model.ServerSettings) ((ListView) activity.findViewById(R.id.id_listview)).getItemAtPosition(0)).getId();
        ListViewQueryManager messages = new ListViewQueryManager(DbHelper.getInstance(app));
        assertTrue(messages.isUnread(id));

        click(row(activity, 0), R.id.id_play);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.id_pause).getVisibility());
        // Polls at most 8 times, 250 ms each, for up to 2 s, and stops as soon as the message is
        // read; the recording lasts 3000 ms, so it is still playing.
        for (int i = 0; i < 8 && messages.isUnread(id); i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }

        assertFalse(messages.isUnread(id));
        click(row(activity, 0), R.id.id_pause);
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.id_play).getVisibility());
    }

    @Test
    public void deleteRemovesTheRowAndItsFile() throws Exception {
        File file = message("20261218101500", 2000);
        Activity activity = Host.launch(app);

        click(row(activity, 0), R.id.id_item_delete);
        Host.press(AlertDialog.BUTTON_POSITIVE);

        assertFalse(file.exists());
        assertEquals(0, new ListViewQueryManager(DbHelper.getInstance(app)).countMessages());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_empty).getVisibility());
    }

    @Test
    public void deleteOfARowGoneFromTheDatabaseSaysSoAndKeepsTheFile() throws Exception {
        File file = message("20261218101500", 2000);
        Activity activity = Host.launch(app);
        ListViewQueryManager messages = new ListViewQueryManager(DbHelper.getInstance(app));
        // Removes the database row behind the top row while the row is still on screen, so the
        // delete that follows finds no record.
        messages.deleteById(((app.model.ServerSettings) ((ListView) activity.findViewById(R.id.id_listview)).getItemAtPosition(0)).getId());

        click(row(activity, 0), R.id.id_item_delete);
        Host.press(AlertDialog.BUTTON_POSITIVE);

        // The database failure is reported, and the file is still on disk because its record could
        // not be removed.
        assertTrue(Host.texts(activity).contains(app.getString(R.string.dlg_error_delete_db)));
        assertTrue(file.exists());
    }

    @Test
    public void callButtonDialsTheCaller() throws Exception {
        message("20261218101500", 2000);
        Activity activity = Host.launch(app);

        click(row(activity, 0), R.id.id_call);

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + CALLER, dial.getDataString());
    }

    @Test
    public void tapButtonsSwitchBetweenSpeakerAndEarpiece() throws Exception {
        message("20261218101500", 2000);
        Activity activity = Host.launch(app);
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);

        // The tap button routes sound to the voice-call stream with the speaker off and swaps in
        // the tap-pause button.
        click(row(activity, 0), R.id.id_tap_start_stop);
        assertTrue(AudioRouteSettings.getInstance().isVoiceCallStream());
        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.id_tap_pause).getVisibility());

        // Pausing routes sound back to the music stream with the speaker on.
        click(row(activity, 0), R.id.id_tap_pause);
        assertFalse(AudioRouteSettings.getInstance().isVoiceCallStream());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        assertTrue(audio.isSpeakerphoneOn());

        // A headset takes the sound: the speaker goes off.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Gives the headset broadcast time to reach the app's receiver before the route is
        // checked.
        Host.settle(300);
        assertTrue(AudioRouteSettings.getInstance().isHeadsetConnected());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
