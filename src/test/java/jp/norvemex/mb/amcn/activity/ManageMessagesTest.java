/*
 * Tests the bulk-delete screen SelectDelete and the details screen DetailedScreen, both opened
 * from the main list. Robolectric only records the intent the main screen starts for a result, so
 * the helpers check the request code, build the screen from that intent, and for SelectDelete hand
 * its result back with receiveResult so the main list is rebuilt. openSelectDelete stores main and
 * selectStart, and returnResult reads them, so returnResult works only after openSelectDelete in
 * the same test. Database state is read through fresh ListViewQueryManager instances.
 */
package jp.norvemex.mb.amcn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import R.DbHelper;
import R.ListViewQueryManager;
import app.contact.ContactIntentUtil;
import app.model.ServerSettings;
import host.ContactsHost;
import host.Host;
import host.HostTest;
import host.Messages;
import jp.norvemex.mb.amcn.R;

public class ManageMessagesTest extends HostTest {

    private static final String CALLER = "0311112222";

    /**
     * Set by openSelectDelete or openDetails; returnResult delivers the bulk-delete result to it.
     */
    private Activity main;
    private ShadowActivity.IntentForResult selectStart;

    @Before
    public void setUp() throws Exception {
        Host.returningUser(app, false);
    }

    /**
     * Counts the message rows left in the database, independent of what any screen shows.
     */
    private long count() {
        return new ListViewQueryManager(DbHelper.getInstance(app)).countMessages();
    }

    /** The bulk-delete screen as the main screen's menu opens it. */
    private SelectDelete openSelectDelete() {
        main = Host.launch(app);
        // The main menu's delete item starts SelectDelete for a result with request code 200.
        shadowOf(main).clickMenuItem(R.id.id_delete);
        selectStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(200, selectStart.requestCode);
        SelectDelete screen = Robolectric.buildActivity(SelectDelete.class, selectStart.intent).setup().get();
        // Lets the screen finish loading its list before items are clicked.
        Host.settle(300);
        return screen;
    }

    private void returnResult(SelectDelete screen) {
        // The screen must already be finishing; its result code and intent are then delivered to
        // the main screen as the system would deliver them.
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(selectStart.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Host.settle(300);
    }

    @Test
    public void selectAllDeletesEveryMessageAndTheListIsRebuilt() throws Exception {
        File first = Messages.downloaded(app, CALLER, "20261217101500", 2000, "one");
        Messages.downloaded(app, CALLER, "20261218101500", 2000, "two");
        SelectDelete screen = openSelectDelete();

        shadowOf(screen).clickMenuItem(R.id.action_select_all);
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // The completion text is the deleted label, the count and the pieces label, so two deleted
        // messages give the count "2".
        String done = app.getString(R.string.deleted) + "2" + app.getString(R.string.pieces);
        // Deletion finishes asynchronously, so the test waits until the completion text appears.
        Host.settleUntil(() -> Host.texts(screen).contains(done));

        assertTrue(Host.texts(screen).contains(done));
        assertEquals(0, count());
        assertFalse(first.exists());

        // Dismissing the completion dialog is what lets the screen finish with its result.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        returnResult(screen);
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_empty).getVisibility());
    }

    @Test
    public void onlyTheTickedMessagesAreDeleted() throws Exception {
        Messages.downloaded(app, CALLER, "20261216101500", 2000, "one");
        Messages.downloaded(app, CALLER, "20261217101500", 2000, "two");
        Messages.downloaded(app, CALLER, "20261218101500", 2000, "three");
        SelectDelete screen = openSelectDelete();
        // Deleting with nothing ticked shows the no-selection dialog and removes nothing.
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        Host.settle(100);
        assertTrue(Host.texts(screen).contains(app.getString(R.string.dlg_no_select)));
        Host.press(AlertDialog.BUTTON_POSITIVE);

        ListView list = screen.findViewById(R.id.select_delete_listview);
        // Positions 0 and 2 are the outer two of three rows, so in either sort order the message
        // recorded in the middle ("20261217101500") is the one left.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Host.settleUntil(() -> count() == 1);

        List<?> left = new ListViewQueryManager(DbHelper.getInstance(app)).getAllMessages(app);
        assertEquals(1, left.size());
        assertEquals("20261217101500000", ((ServerSettings) left.get(0)).getRecordDate());
    }

    @Test
    public void aMessageGoneFromTheDatabaseIsReported() throws Exception {
        Messages.downloaded(app, CALLER, "20261218101500", 2000, "one");
        SelectDelete screen = openSelectDelete();
        // Removes the record behind the first item while the screen still lists it, so the bulk
        // delete hits a missing row.
        new ListViewQueryManager(DbHelper.getInstance(app)).deleteById(
                ((ServerSettings) ((ListView) screen.findViewById(R.id.select_delete_listview)).getItemAtPosition(0)).getId());

        shadowOf(screen).clickMenuItem(R.id.action_select_all);
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        Host.press(AlertDialog.BUTTON_POSITIVE);
        Host.settleUntil(() -> Host.texts(screen).contains(app.getString(R.string.dlg_error_delete_db)));

        assertTrue(Host.texts(screen).contains(app.getString(R.string.dlg_error_delete_db)));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // After the error is acknowledged, the screen finishes.
        assertTrue(screen.isFinishing());
    }

    /** The details screen as the row's info button opens it. */
    private DetailedScreen openDetails() {
        main = Host.launch(app);
        View row = ((ListView) main.findViewById(R.id.id_listview)).getChildAt(0);
        row.findViewById(R.id.id_info).performClick();
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(300, start.requestCode);
        return Robolectric.buildActivity(DetailedScreen.class, start.intent).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheCallerAndActOnTheNumber() throws Exception {
        // ContactsHost.add returns the contact id, which the expected contact view URI ends with.
        long contact = ContactsHost.add("Alice", CALLER, null);
        Messages.downloaded(app, CALLER, "20261218101500", 2000, "one");
        DetailedScreen details = openDetails();

        // The stored date "20261218101500" is shown as "2026/12/18 10:15".
        assertEquals("2026/12/18 10:15", text(details, R.id.detailed_start_date));
        assertEquals("Alice", text(details, R.id.detailed_name));
        assertEquals(CALLER, text(details, R.id.detailed_number));
        // Because the number belongs to a contact, the contact button is labelled with the
        // show-contact text.
        assertEquals(app.getString(R.string.show_contact), text(details, R.id.detailed_contact_btn));

        details.findViewById(R.id.detailed_dial_btn).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + CALLER, dial.getDataString());

        details.findViewById(R.id.detailed_sms_btn).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:" + CALLER, sms.getDataString());

        details.findViewById(R.id.detailed_contact_btn).performClick();
        // The contact view intent is read from the details screen's shadow, while the dial and SMS
        // intents are read from the application's shadow.
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + contact, view.getDataString());
    }

    @Test
    public void aNumberWithNoContactIsOfferedForAdding() {
        // No contact is added in this test, so for an unknown number the intent offers
        // insert-or-edit rather than view.
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, ContactIntentUtil.getViewIntent(app, CALLER).getAction());
    }

    @Test
    public void aWithheldCallerIsLabelledAndCannotBeCalled() throws Exception {
        Messages.downloaded(app, "restrictednumber", "20261218101500", 2000, "one");
        ServerSettings message = (ServerSettings) new ListViewQueryManager(DbHelper.getInstance(app)).getAllMessages(app).get(0);
        // The screen is built directly from an intent that carries the stored message under
        // "selectionData", without going through the main list.
        DetailedScreen details = Robolectric.buildActivity(DetailedScreen.class,
                new Intent(app, DetailedScreen.class).putExtra("selectionData", message)).setup().get();

        assertEquals("(" + app.getString(R.string.restricted_number) + ")", text(details, R.id.detailed_name));
        assertEquals("", text(details, R.id.detailed_number));
        // For a withheld caller the number field is empty and both the dial and contact buttons
        // are disabled.
        assertFalse(details.findViewById(R.id.detailed_dial_btn).isEnabled());
        assertFalse(details.findViewById(R.id.detailed_contact_btn).isEnabled());
    }
}
