/*
 * Checks that the app starts under Robolectric with its own Application class, that the MCN table
 * has the expected columns, and that a record saved with DbManager.saveRecord is returned by
 * ListViewQueryManager.getAllMessages. It does not extend HostTest, so it starts no web stub and
 * calls Host.prepare itself.
 */
package jp.norvemex.mb.amcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import R.DbHelper;
import R.DbManager;
import R.ListViewQueryManager;
import app.model.ServerSettings;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppBuildTest {

    @Test
    public void applicationStartsAndSavedMessageIsListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host.prepare(RuntimeEnvironment.getApplication());
        assertTrue(context instanceof AppBean);

        Cursor columns = DbHelper.getInstance(context).getReadableDatabase().rawQuery("PRAGMA table_info(MCN)", null);
        assertEquals(12, columns.getCount());
        columns.close();

        DbManager.saveRecord(context, "09012345678", "20261218123456", "AB123", "42", "/voice/a.amr");

        List messages = new ListViewQueryManager(DbHelper.getInstance(context)).getAllMessages(context);
        assertEquals(1, messages.size());
        ServerSettings message = (ServerSettings) messages.get(0);
        // The saved date string comes back with "000" appended, giving 17 digits.
        assertEquals("20261218123456000", message.getRecordDate());
        assertEquals("/voice/a.amr", message.getFilePath());
        assertEquals(1, message.getMessageExists());
    }
}
