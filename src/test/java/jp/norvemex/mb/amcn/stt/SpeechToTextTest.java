/*
 * Tests turning recordings into text against the speech stub: by the row's text button,
 * automatically after an update download, on a conversion error, and the reset of queued messages
 * at start-up. Each recording is built from the words plus a trailing space, and the stored text
 * is expected to equal the words without it. Progress is followed through the stored
 * speech-to-text flag, which stored re-reads from the database on every call so that the waits see
 * the latest value. The speech stub and the voice-mail server are started per test only where
 * needed and stopped in tearDown when set.
 */
package jp.norvemex.mb.amcn.stt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

import R.DbHelper;
import R.ListViewQueryManager;
import app.model.ServerSettings;
import host.Amr;
import host.Host;
import host.HostTest;
import host.Messages;
import host.VoiceMailServer;
import jp.norvemex.mb.amcn.R;
import stubs.SpeechStub;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechToTextTest extends HostTest {

    private HttpServer speech;
    private VoiceMailServer mail;

    @Before
    public void setUp() throws Exception {
        // Starts as a returning user, so launch opens on the list without the first-run chain.
        Host.returningUser(app, true);
    }

    @After
    public void tearDown() {
        if (speech != null) {
            speech.stop(0);
        }
        if (mail != null) {
            mail.stop();
        }
    }

    private void message(String words) throws Exception {
        // Seeds a single message with no caller, so stored and row always refer to it.
        Messages.downloaded(app, null, "20261218101500", 2000, words);
    }

    private View row(Activity activity) {
        return ((ListView) activity.findViewById(R.id.id_listview)).getChildAt(0);
    }

    private ServerSettings stored() {
        return (ServerSettings) new ListViewQueryManager(DbHelper.getInstance(app)).getAllMessages(app).get(0);
    }

    @Test
    public void textButtonTurnsTheMessageIntoTextInTheRow() throws Exception {
        // null here, where impossibleConversionMarksTheRowAndNotifies passes an error code.
        speech = SpeechStub.start(SpeechStub.PORT, null);
        // Long enough that the row shows it shortened, ending with the append string.
        String words = "please call me back when you get this message, I will be at the office"
                + " until six and at home after seven, the number is the usual one, and if nobody"
                + " answers there please leave a message and I will call you back tomorrow morning";
        message(words + " ");
        Activity activity = Host.launch(app);
        // Start-up cleared the queue, so the row offers its text button.
        assertEquals(View.VISIBLE, row(activity).findViewById(R.id.id_move).getVisibility());

        row(activity).findViewById(R.id.id_move).performClick();
        // Waits until the flag is no longer "2", then checks the outcome.
        Host.settleUntil(() -> !"2".equals(stored().getSpeechToTextFlag()));

        assertEquals("3", stored().getSpeechToTextFlag());
        assertEquals(words, stored().getMessageText());
        String shown = ((TextView) row(activity).findViewById(R.id.id_text)).getText().toString();
        assertTrue(shown, shown.startsWith("please call me back") && shown.endsWith(app.getString(R.string.append_string)));
        // After a successful conversion the text button is hidden.
        assertEquals(View.GONE, row(activity).findViewById(R.id.id_move).getVisibility());

        // The text view opens the whole text.
        row(activity).findViewById(R.id.id_text).performClick();
        Host.settle(300);
        // Tapping the row's text opens a dialog with the whole text.
        assertTrue(Host.texts(activity).contains(words));
    }

    @Test
    public void updateTurnsNewMessagesIntoTextWithoutATap() throws Exception {
        speech = SpeechStub.start(SpeechStub.PORT, null);
        mail = VoiceMailServer.start();
        String words = "the parcel arrives on friday morning, please be at home to sign for it";
        // Puts one 4000 ms recording on the voice-mail server for the update to download.
        mail.deliver("AB1CDE", new Date(1766030400000L), Amr.message(4000, (words + " ").getBytes()));
        Activity activity = Host.launch(app);
        shadowOf(activity).clickMenuItem(R.id.id_update);
        // The update reports one downloaded message with "1" followed by the result suffix; the
        // dialog must be dismissed before conversion is awaited.
        Host.settleUntil(() -> Host.texts(activity).contains("1" + app.getString(R.string.download_result_suffix)));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Host.settleUntil(() -> "3".equals(stored().getSpeechToTextFlag()));

        assertEquals(words, stored().getMessageText());
        String shown = ((TextView) row(activity).findViewById(R.id.id_text)).getText().toString();
        assertTrue(shown, shown.startsWith(words));
    }

    @Test
    public void impossibleConversionMarksTheRowAndNotifies() throws Exception {
        // The stub answers with the first code in the impossible-conversion list.
        speech = SpeechStub.start(SpeechStub.PORT, app.getResources().getStringArray(R.array.stt_impossible_convert_error_code_list)[0]);
        message("mumble ");
        Activity activity = Host.launch(app);

        row(activity).findViewById(R.id.id_move).performClick();
        Host.settleUntil(() -> !"2".equals(stored().getSpeechToTextFlag()));

        // On that error the flag becomes "4", the row shows the decoding text, and a notification
        // with id 7 is posted.
        assertEquals("4", stored().getSpeechToTextFlag());
        assertEquals(app.getString(R.string.decoding), ((TextView) row(activity).findViewById(R.id.id_text)).getText().toString());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void startUpReturnsQueuedMessagesToTheTextButton() throws Exception {
        message("hello ");
        // A freshly saved message has flag "1" before launch; start-up sets it to null.
        assertEquals("1", stored().getSpeechToTextFlag());

        Host.launch(app);

        assertNull(stored().getSpeechToTextFlag());
    }
}
