/*
 * Reads and writes rows of the MCN table through the database held by BaseQueryManager. Rows are
 * found in three ways: by local phone number, RECORD_DATE prefix and channel (hasRecord,
 * hasRecordWithMessage, updateRecord), by FILE_PATH prefix (getRecordsByPath, countRecordsByPath),
 * or by _id (updateFilePath, updateExtras). Dates are matched with LIKE on the caller's string
 * plus "%", so a short value matches every row whose stored date starts with it. Every query and
 * update method logs START and END around its work, and any cursor it opens is closed in a finally
 * block, even when the call throws.
 */
package R;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.log.Logger;
import app.log.LoggerFactory;
import app.model.ServerSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Query and update helpers for the MCN table. Rows whose EXTRA2 is "1" or "2" form one set, which
 * hasRecords, getLatestVoiceFile and clearPendingExtras all use. insertRecord and updateRecord put
 * a row into that set when speechToTextEnabled is true.
 */
public class VoiceDataQueryManager extends BaseQueryManager {

    private static final Logger log = LoggerFactory.getLogger(VoiceDataQueryManager.class, "VoiceDataQueryManager");

    /**
     * Takes the writable database once, so every method here reads and writes through the same
     * handle.
     */
    public VoiceDataQueryManager(DbHelper dbHelper) {
        super(dbHelper.getWritableDatabase());
    }

    /**
     * EXTRA2 が「1」または「2」のレコードが存在する場合trueを返す
     * @return
     */
    boolean hasRecords() {
        log.info("START");
        // The outer try only makes sure END is logged. The inner try closes the cursor, which
        // stays null if query throws; that is why close is guarded by the null check.
        try {
            Cursor cursor = null;
            try {
                // Only _id is fetched because the answer depends only on whether a first row
                // exists. An empty table or no matching rows gives false.
                cursor = database.query(
                        "MCN",
                        new String[] { "_id" },
                        "EXTRA2 = ? OR EXTRA2 = ?",
                        new String[] { "1", "2" },
                        null,
                        null,
                        null,
                        null);

                if (cursor.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        } finally {
            log.info("END");
        }
    }

    /**
     * Returns true when at least one row has this phone number and channel and a RECORD_DATE that
     * begins with recordDate. For example, "12" matches a stored "1234". A null recordDate becomes
     * the pattern "null%", and any % or _ inside recordDate acts as a wildcard.
     */
    public boolean hasRecord(String localPhoneNumber, String recordDate, String channelNo) {
        log.info("START");
        try {
            Cursor cursor = null;
            try {
                cursor = database.query(
                        "MCN",
                        new String[] { "_id" },
                        "PHONE_NUMBER_LOCAL = ? AND RECORD_DATE LIKE ? AND CHANNEL_NO = ? ",
                        new String[] { localPhoneNumber, recordDate + "%", channelNo },
                        null,
                        null,
                        null,
                        null);

                if (cursor.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        } finally {
            log.info("END");
        }
    }

    /**
     * MESSAGE_EXISTS が「0」以外のレコードが存在しているか確認する
     * @param localPhoneNumber
     * @param recordDate
     * @param channelNo
     * @return
     */
    public boolean hasRecordWithMessage(String localPhoneNumber, String recordDate, String channelNo) {
        // Uses the same match as hasRecord and also requires MESSAGE_EXISTS other than "0". A row
        // whose MESSAGE_EXISTS is NULL is excluded too, because NULL != '0' is not true in SQL.
        // insertRecord and updateRecord both write 1 there.
        log.info("START");
        try {
            Cursor cursor = null;
            try {
                cursor = database.query(
                        "MCN",
                        new String[] { "_id" },
                        "PHONE_NUMBER_LOCAL = ? AND RECORD_DATE LIKE ? AND CHANNEL_NO = ? AND MESSAGE_EXISTS != ? ",
                        new String[] {
                                localPhoneNumber,
                                recordDate + "%",
                                channelNo,
                                String.valueOf(0) },
                        null,
                        null,
                        null,
                        null);

                if (cursor.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            } finally {
                if (cursor != null) { cursor.close(); }
            }
        } finally {
            log.info("END");
        }
    }

    /**
     * Returns the row of the EXTRA2 set with the highest RECORD_DATE, or null when the set is
     * empty. Only _id, FILE_PATH and EXTRA2 are copied into the result. Rows that tie on
     * RECORD_DATE come back in no fixed order.
     */
    ServerSettings getLatestVoiceFile() {
        log.info("START");
        try {
            ServerSettings serverSettings = null;

            Cursor cursor = null;
            try {
                cursor = database.query(
                        "MCN",
                        new String[] { "_id", "FILE_PATH", "EXTRA2" },
                        "EXTRA2 = ? OR EXTRA2 = ?",
                        new String[] { "1", "2" },
                        null,
                        null,
                        "RECORD_DATE DESC");

                // On a fresh cursor, moveToNext lands on the first row, just as moveToFirst would.
                if (cursor.moveToNext()) {
                    serverSettings = new ServerSettings();
                    serverSettings.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    serverSettings.setFilePath(cursor.getString(cursor.getColumnIndex("FILE_PATH")));
                    // The where clause guarantees that this flag is either "1" or "2".
                    serverSettings.setSpeechToTextFlag(cursor.getString(cursor.getColumnIndex("EXTRA2")));
                }
            } finally {
                if (cursor != null) { cursor.close(); }
            }

            return serverSettings;
        } finally {
            log.info("END");
        }
    }

    /**
     * Returns every row whose FILE_PATH begins with targetPath, in ascending _id order, each
     * holding only id and path. Any Exception is logged and swallowed, so the caller gets the rows
     * read so far, possibly an empty list, instead of an exception.
     */
    List getRecordsByPath(String targetPath) {
        log.info("getDataMigration\u3000START\u3000targetPath = " + targetPath);
        List list = new ArrayList<ServerSettings>();
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "MCN",
                    new String[] { "_id", "FILE_PATH" },
                    "FILE_PATH LIKE ?",
                    new String[] { targetPath + "%" },
                    null,
                    null,
                    "_id ASC");

            while (cursor.moveToNext()) {
                ServerSettings serverSettings = new ServerSettings();
                serverSettings.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                serverSettings.setFilePath(cursor.getString(cursor.getColumnIndex("FILE_PATH")));
                list.add(serverSettings);
            }
        } catch (Exception e) {
            log.error(e.toString());
        } finally {
            if (cursor != null) { cursor.close(); }
            log.info("getDataMigration\u3000END");
        }
        return list;
    }

    /**
     * Counts the same rows getRecordsByPath would return, using one SQL COUNT. Unlike that method,
     * it does not catch exceptions.
     */
    int countRecordsByPath(String targetPath) {

        log.info("getDataMigrationCnt\u3000START\u3000targetPath = " + targetPath);

        String sqlStr = "SELECT COUNT(*) AS CNT FROM MCN WHERE FILE_PATH LIKE ?";

        Cursor cursor = null;
        try {

            cursor = database.rawQuery(sqlStr, new String[]{ targetPath + "%" });
            // This logs the number of result rows. An aggregate query gives 1 here, not the number
            // of matches.
            log.info("cursor = " + cursor.getCount());

            // COUNT(*) always yields a single row, so the return 0 below is reached only if the
            // cursor has no row. The CNT alias is what lets getColumnIndex find the column.
            if(cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } finally {
            if (cursor != null) { cursor.close(); }
            log.info("getDataMigrationCnt\u3000END");
        }
        return 0;
    }

    /**
     * Adds a row with READ_FLG and GETVOICE_REQUEST at 0 and returns the new row id;
     * SQLiteDatabase.insert returns -1 on failure. RECORD_DATE is stored in the form
     * formatRecordDate gives it, while lookups match by prefix of the caller's raw string. They
     * find this row only if the formatted value begins with that string.
     */
    public long insertRecord(String localPhoneNumber, String recordDate, String channelNo,
                             String uid, String filePath, boolean speechToTextEnabled) {
        log.info("START");
        try {
            ContentValues values = new ContentValues();
            values.put("PHONE_NUMBER_LOCAL", localPhoneNumber);
            values.put("RECORD_DATE", formatRecordDate(recordDate));
            values.put("CHANNEL_NO", channelNo);
            values.put("UID", uid);
            values.put("FILE_PATH", filePath);
            values.put("READ_FLG", 0);
            values.put("GETVOICE_REQUEST", 0);

            // メッセージの有無フラグ 新規挿入時は「1」
            values.put("MESSAGE_EXISTS", 1);

            // "1" puts the row into the set read by hasRecords and getLatestVoiceFile; null keeps it
            // out.
            if (speechToTextEnabled) {
                values.put("EXTRA2", "1");
            } else {
                values.putNull("EXTRA2");
            }

            return database.insert("MCN", null, values);
        } finally {
            log.info("END");
        }
    }

    /**
     * Changes FILE_PATH on the row with this _id. Returns how many rows changed: 0 when no row has
     * that id.
     */
    public int updateFilePath(long recordId, String toPath) {
        log.info("updateFilePath\u3000START");
        try {
            ContentValues values = new ContentValues();
            values.put("FILE_PATH", toPath);

            return database.update(
                    "MCN",
                    values,
                    "_id = ?",
                    new String[] { String.valueOf(recordId) });
        } finally {
            log.info("updateFilePath\u3000END");
        }
    }

    /**
     * Empties the EXTRA2 "1"/"2" set. Afterwards hasRecords returns false and getLatestVoiceFile
     * returns null until a row is added again. Rows with any other EXTRA2 keep their EXTRA1.
     */
    int clearPendingExtras() {
        log.info("START");
        try {
            ContentValues values = new ContentValues();
            // EXTRA1 is cleared only on the matched rows. The return value is how many rows left
            // the set.
            values.putNull("EXTRA1");
            values.putNull("EXTRA2");

            return database.update(
                    "MCN",
                    values,
                    "EXTRA2 = ? OR EXTRA2 = ?",
                    new String[] { "1", "2" });
        } finally {
            log.info("END");
        }
    }

    /**
     * GETVOICE_REQUEST が「1」のレコードを「0」に戻す
     **/
    public int resetGetVoiceRequest() {
        log.info("START");
        try {
            ContentValues values = new ContentValues();
            values.put("GETVOICE_REQUEST", 0);

            // Only rows currently at 1 are touched. The return value is how many went from 1 to 0,
            // and 0 means none were pending.
            return database.update(
                    "MCN",
                    values,
                    "GETVOICE_REQUEST = ? ",
                    new String[] { String.valueOf(1) });
        } finally {
            log.info("END");
        }
    }

    /**
     * Sets EXTRA1 and EXTRA2 on one row by _id; note that extra2 comes before extra1 in the
     * arguments. A null or empty extra2 clears both columns. "3" stores extra1 alongside it. Any
     * other value stores extra2 and clears EXTRA1. Example: (5, "2", "x") puts row 5 into the
     * hasRecords set with a null EXTRA1, while (5, "3", "x") stores "x" and keeps the row out of
     * that set.
     */
    int updateExtras(long rowId, String extra2, String extra1) {
        log.info("START");
        try {
            ContentValues values = new ContentValues();
            if (TextUtils.isEmpty(extra2)) {
                values.putNull("EXTRA1");
                values.putNull("EXTRA2");
            } else {
                if ("3".equals(extra2)) {
                    values.put("EXTRA1", extra1);
                } else {
                    values.putNull("EXTRA1");
                }
                values.put("EXTRA2", extra2);
            }
            return database.update(
                    "MCN",
                    values,
                    "_id = ?",
                    new String[] { String.valueOf(rowId) });
        } finally {
            log.info("END");
        }
    }

    /**
     * Rewrites UID, FILE_PATH and the flags on every row matched the way hasRecord matches. Phone
     * number, date and channel themselves are left unchanged. Returns the number of rows changed,
     * so 0 means nothing matched, and a short date prefix can update several rows.
     */
    public int updateRecord(String localPhoneNumber, String recordDate, String channelNo,
                            String uid, String filePath, boolean speechToTextEnabled) {
        log.info("START");
        try {
            ContentValues values = new ContentValues();
            values.put("UID", uid);
            values.put("FILE_PATH", filePath);
            values.put("READ_FLG", 0);
            values.put("GETVOICE_REQUEST", 0);

            // メッセージの有無フラグ 更新時は「1」
            values.put("MESSAGE_EXISTS", 1);

            // Passing false also drops a row that is already in the set, including one holding
            // "2". EXTRA1 keeps whatever value it had.
            if (speechToTextEnabled) {
                values.put("EXTRA2", "1");
            } else {
                values.putNull("EXTRA2");
            }

            return database.update(
                    "MCN",
                    values,
                    "PHONE_NUMBER_LOCAL = ? AND RECORD_DATE LIKE ? AND CHANNEL_NO = ?",
                    new String[] { localPhoneNumber, recordDate + "%", channelNo });
        } finally {
            log.info("END");
        }
    }

}
