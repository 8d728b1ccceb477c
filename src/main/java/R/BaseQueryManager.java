/*
 * Shared base for the MCN query managers. It holds one SQLiteDatabase handle, passes transaction
 * calls through to it, and normalizes record dates to 17 characters.
 */
package R;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public abstract class BaseQueryManager {

    protected SQLiteDatabase database;

    public BaseQueryManager(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * A value of 14 to 16 characters becomes its first 14 characters plus "000", so a 15-character
     * input yields 17 characters. Shorter non-empty values throw from truncateRecordDate. Null,
     * empty, or 17-or-longer values come back unchanged.
     */
    public static String formatRecordDate(String recordDate) {
        // ミリ秒が付いていない場合は付ける
        if(!TextUtils.isEmpty(recordDate) && recordDate.length() < 17) {
            return truncateRecordDate(recordDate) + "000";
        }
        return recordDate;
    }

    public static String truncateRecordDate(String recordDate) {
        // ミリ秒を削除する
        if(TextUtils.isEmpty(recordDate) || recordDate.length() < 14) {
            throw new RuntimeException("param length error.");
        }
        return recordDate.substring(0, 14);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

}
