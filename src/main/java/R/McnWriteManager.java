/*
 * Inserts MCN rows and updates their caller number. RECORD_DATE is matched as a prefix, so a date
 * given without milliseconds still finds the 17-character form that formatRecordDate stores.
 */
package R;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import app.log.Logger;
import app.log.LoggerFactory;

public class McnWriteManager extends BaseQueryManager {

    private static final Logger logger = LoggerFactory.getLogger(McnWriteManager.class, "McnQueryManager");

    public McnWriteManager(DbHelper dbHelper) {
        super(dbHelper.getWritableDatabase());
    }

    /**
     * Returns true when a row has all four values. The LIKE pattern recordDate plus "%" matches
     * any stored date that starts with it, so a 14-character date finds its padded 17-character
     * form.
     */
    public boolean existsRecord(String phoneNumberLocal, String recordDate, String channelNo, String phoneNumberFrom) {
        final String tableName = "MCN";
        String whereClause = "PHONE_NUMBER_LOCAL = ? AND RECORD_DATE LIKE ? AND CHANNEL_NO = ? AND PHONE_NUMBER_FROM = ?";
        String[] whereArgs = {
                phoneNumberLocal,
                recordDate + "%",
                channelNo,
                phoneNumberFrom
        };
        return DatabaseUtils.queryNumEntries(database, tableName, whereClause, whereArgs) != 0;
    }

    /**
     * New rows start with READ_FLG 2 and MESSAGE_EXISTS 0, and with GETVOICE_REQUEST 1 only when
     * getVoiceRequest is true. A recordDate of 1 to 13 characters throws from formatRecordDate
     * before anything is written. Returns the new row id, or -1 when the insert fails.
     */
    public long insertRecord(String phoneNumberLocal, String recordDate, String channelNo, String phoneNumberFrom, boolean getVoiceRequest) {
        try {
            logger.info("START");
            ContentValues values = new ContentValues();
            values.put("PHONE_NUMBER_LOCAL", phoneNumberLocal);
            values.put("RECORD_DATE", formatRecordDate(recordDate));
            values.put("CHANNEL_NO", channelNo);
            values.put("PHONE_NUMBER_FROM", phoneNumberFrom);
            values.put("READ_FLG", 2);
            if (getVoiceRequest) {
                values.put("GETVOICE_REQUEST", 1);
            } else {
                values.put("GETVOICE_REQUEST", 0);
            }
            values.put("MESSAGE_EXISTS", 0);

            long rowId = database.insert("MCN", null, values);
            return rowId;
        } finally {
            logger.info("END");
        }
    }

    /**
     * Matches on three keys only. Every row with that local number, date prefix and channel gets
     * the new caller and GETVOICE_REQUEST 0. The returned value is the number of rows updated, not
     * a row id.
     */
    public int updatePhoneNumberFrom(String phoneNumberLocal, String recordDate, String channelNo, String phoneNumberFrom) {
        try {
            logger.info("START");
            ContentValues values = new ContentValues();
            values.put("PHONE_NUMBER_FROM", phoneNumberFrom);
            values.put("GETVOICE_REQUEST", 0);
            String table = "MCN";
            String whereClause = "PHONE_NUMBER_LOCAL = ?"
                    + " AND RECORD_DATE LIKE ?"
                    + " AND CHANNEL_NO = ?";
            String whereArgs[] = {
                    phoneNumberLocal,
                    recordDate + "%",
                    channelNo,
            };
            int rowId = database.update(table, values, whereClause, whereArgs);
            return rowId;
        } finally {
            logger.info("END");
        }
    }
}
