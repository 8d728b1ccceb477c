/*
 * Reads and changes MCN rows for the message list. queryMessages maps each row, newest RECORD_DATE
 * first, into a ServerSettings. The three list getters choose between the whole table and one
 * page, whose size comes from the list_page_size integer resource. Other methods count, look up,
 * delete or change flags of rows by _id; READ_FLG 0 counts as unread, and markAsRead writes 2.
 */
package R;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.log.Logger;
import app.log.LoggerFactory;
import app.model.ServerSettings;

import java.util.ArrayList;
import java.util.List;
import jp.norvemex.mb.amcn.R;

public class ListViewQueryManager extends BaseQueryManager {

    private static final Logger logger = LoggerFactory.getLogger(ListViewQueryManager.class, "ListviewQueryManager");

    public ListViewQueryManager(DbHelper dbHelper) {
        // Uses a writable handle because the same instance deletes and updates rows.
        super(dbHelper.getWritableDatabase());
    }

    /**
     * A limit of 0 adds no LIMIT clause and returns every row. Any other limit adds LIMIT and
     * OFFSET; for example, limit 20 with offset 40 returns rows 41 to 60 in newest-first order.
     */
    private List queryMessages(Context context, int limit, int offset) {

        String query = "SELECT _id, PHONE_NUMBER_LOCAL, RECORD_DATE, CHANNEL_NO, PHONE_NUMBER_FROM, FILE_PATH, READ_FLG, GETVOICE_REQUEST, MESSAGE_EXISTS, EXTRA1, EXTRA2 FROM MCN ";
        query += "ORDER BY RECORD_DATE DESC";
        Cursor cursor;
        if (limit == 0) {
            cursor = database.rawQuery(query, null);
        } else {
            query += " LIMIT ? OFFSET ?";
            // rawQuery takes only string arguments, so limit and offset are passed as their
            // decimal text.
            String[] args = {
                    String.valueOf(limit),
                    String.valueOf(offset)
            };
            cursor = database.rawQuery(query, args);
        }
        List messages = new ArrayList();
        while (cursor.moveToNext()) {
            ServerSettings message = new ServerSettings();
            message.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            message.setPhoneNumberLocal(cursor.getString(cursor.getColumnIndex("PHONE_NUMBER_LOCAL")));
            message.setRecordDate(cursor.getString(cursor.getColumnIndex("RECORD_DATE")));
            message.setChannelNo(cursor.getString(cursor.getColumnIndex("CHANNEL_NO")));
            message.setPhoneNumberFrom(cursor.getString(cursor.getColumnIndex("PHONE_NUMBER_FROM")));
            message.setFilePath(cursor.getString(cursor.getColumnIndex("FILE_PATH")));
            message.setReadFlag(cursor.getInt(cursor.getColumnIndex("READ_FLG")));
            message.setVoiceRequest(cursor.getInt(cursor.getColumnIndex("GETVOICE_REQUEST")));
            message.setMessageExists(cursor.getInt(cursor.getColumnIndex("MESSAGE_EXISTS")));

            // EXTRA1
            message.setMessageText(cursor.getString(cursor.getColumnIndex("EXTRA1")));
            // EXTRA2
            message.setSpeechToTextFlag(cursor.getString(cursor.getColumnIndex("EXTRA2")));

            messages.add(message);
        }
        cursor.close();

        return messages;
    }

    /**
     * Counts every MCN row, with no filter.
     */
    public long countMessages() {
        final String tableName = "MCN";
        return DatabaseUtils.queryNumEntries(database, tableName);
    }

    /**
     * Only READ_FLG 0 counts as unread here. Rows set to 2 by markAsRead or by
     * McnWriteManager.insertRecord are not counted.
     */
    public long countUnread() {
        final String tableName = "MCN";
        String whereClause = "READ_FLG = ?";
        String[] whereArgs = {Integer.toString(0)};
        return DatabaseUtils.queryNumEntries(database, tableName, whereClause, whereArgs);
    }

    /**
     * Returns true only when a row with this id exists and has READ_FLG 0. A missing id gives
     * false.
     */
    public boolean isUnread(long id) {
        final String tableName = "MCN";
        String whereClause = "READ_FLG = ? AND _id = ?";
        String[] whereArgs = {
                Integer.toString(0),
                Long.toString(id)
        };
        return DatabaseUtils.queryNumEntries(database, tableName, whereClause, whereArgs) != 0;
    }

    /**
     * Loads only the _id, EXTRA1 and EXTRA2 columns of one row. It returns null when no row has
     * dataId, and the cursor is closed before the END log.
     */
    public ServerSettings findExtrasById(long dataId) {
        try {
            logger.info("START");
            ServerSettings data = null;
            Cursor cursor = null;
            try {
                String table = "MCN";
                String[] columns = {"_id", "EXTRA1", "EXTRA2"};
                String selection = "_id = ? ";
                String[] args = {String.valueOf(dataId)};

                cursor = database.query(table, columns, selection, args, null, null, null);
                if (cursor.moveToNext()) {
                    data = new ServerSettings();
                    data.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    data.setMessageText(cursor.getString(cursor.getColumnIndex("EXTRA1")));
                    data.setSpeechToTextFlag(cursor.getString(cursor.getColumnIndex("EXTRA2")));
                }
                return data;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } finally {
            logger.info("END");
        }
    }

    public List getAllMessages(Context context) {
        return queryMessages(context, 0, 0);
    }

    public List getLatestMessages(Context context) {
        // Returns the first page: the page size from resources, at offset 0.
        return queryMessages(context, this.getPageSize(context), 0);
    }

    /**
     * The offset counts rows, not pages. Reaching the third page with a page size of 20 needs an
     * offset of 40.
     */
    public List getMessagesWithOffset(Context context, int offset) {
        return queryMessages(context, this.getPageSize(context), offset);
    }

    public int getPageSize(Context context) {
        return context.getResources().getInteger(R.integer.list_page_size);
    }

    /**
     * Returns the number of rows deleted, which is 0 when no row has this id.
     */
    public int deleteById(Long id) {
        try {
            logger.info("START");

            String whereClause = "_id = ?";
            String[] whereArgs = {String.valueOf(id)};
            return database.delete("MCN", whereClause, whereArgs);
        } finally {
            logger.info("END");
        }
    }

    /**
     * Builds the condition as text rather than bound arguments, writing each id with its toString.
     * For example, ids 4, 7 and 9 give "_id IN(4,7,9)", with deleteCharAt dropping the trailing
     * comma. Returns the number of rows deleted.
     */
    public int deleteByIds(List ids) {
        try {
            logger.info("START");

            StringBuilder sb = new StringBuilder();
            sb.append(" IN(");
            for(Object id : ids) {
                sb.append(id).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");

            String whereClause = "_id" + sb.toString();
            return database.delete("MCN", whereClause, null);
        } finally {
            logger.info("END");
        }
    }

    /**
     * Returns null when no row has this id or its FILE_PATH is null. If several rows match, the
     * loop keeps the last one it reads.
     */
    public String getFilePath(Long id) {
        Cursor cursor = null;
        try {
            logger.info("START");
            String table = "MCN";
            String columns[] = {"FILE_PATH"};
            String selection = "_id = ? " + " AND FILE_PATH IS NOT NULL";
            String selectionArgs[] = {
                    String.valueOf(id)
            };

            cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
            String filePath = null;
            while (cursor.moveToNext()) {
                filePath = cursor.getString(cursor.getColumnIndex("FILE_PATH"));
            }

            return filePath;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            logger.info("END");
        }
    }

    /**
     * Changes every row, since the statement has no WHERE clause. READ_FLG 1 becomes 0 and 3
     * becomes 2; MESSAGE_EXISTS 2 becomes 1; any other value is left as it is. A row with READ_FLG
     * 3 and MESSAGE_EXISTS 2 ends up with 2 and 1.
     */
    public void updateReadStatus() {
        try {
            logger.info("START");
            StringBuilder builder = new StringBuilder();
            builder.append("UPDATE MCN SET")
                    .append(" READ_FLG")
                    .append(" = ")
                    .append("(SELECT CASE READ_FLG")
                    .append(" WHEN 1 THEN 0")
                    .append(" WHEN 3 THEN 2")
                    .append(" ELSE READ_FLG END)")
                    .append(", MESSAGE_EXISTS")
                    .append(" = ")
                    .append("(SELECT CASE MESSAGE_EXISTS")
                    .append(" WHEN 2 THEN 1")
                    .append(" ELSE MESSAGE_EXISTS END)");
            database.execSQL(builder.toString());
        } finally {
            logger.info("END");
        }
    }

    /**
     * Sets READ_FLG to 2 for one id. A missing id changes nothing and raises no error.
     */
    public void markAsRead(long id) {
        try {
            logger.info("START");
            String sql = "UPDATE MCN SET READ_FLG = ? WHERE _id = ?";
            String[] args = {
                    Integer.toString(2),
                    Long.toString(id)
            };
            database.execSQL(sql, args);
        } finally {
            logger.info("END");
        }
    }

}
