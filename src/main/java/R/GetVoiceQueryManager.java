/*
 * Counts MCN rows whose GETVOICE_REQUEST equals 1, using a readable database handle.
 */
package R;

import android.database.Cursor;

public class GetVoiceQueryManager extends BaseQueryManager {

    public GetVoiceQueryManager(DbHelper dbHelper) {
        super(dbHelper.getReadableDatabase());
    }

    public int countGetVoiceRequests() {
        Cursor cursor = null;
        try {
            String sql = "SELECT COUNT(*) AS CNT FROM MCN WHERE GETVOICE_REQUEST = ?";
            String[] args = {
                    Integer.toString(1)
            };
            cursor = database.rawQuery(sql, args);
            // COUNT(*) produces one row, so moveToFirst normally succeeds. The final return of 0
            // covers an empty cursor. The flag is bound as the string "1".
            if(cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("CNT"));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

}
