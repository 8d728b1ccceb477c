/*
 * Static entry points for the voice-record table. Each call fetches the shared DbHelper, builds a
 * fresh VoiceDataQueryManager on it, makes one or two calls, and logs the start and end. Writes
 * run between beginTransaction and setTransactionSuccessful, with endTransaction in a finally
 * block. If an exception skips setTransactionSuccessful, the changes are rolled back.
 */
package R;

import android.content.Context;

import app.log.Logger;
import app.log.LoggerFactory;
import app.model.ServerSettings;
import app.util.DownloadModeUtil;
import app.util.StorageDirUtil;

import java.util.List;

public abstract class DbManager {

    private static final Logger logger = LoggerFactory.getLogger(DbManager.class, "DBManager");

    /**
     * Always uses the default-named database, through DbHelper.getInstance.
     */
    public static DbHelper getDbHelper(Context context) {
        return DbHelper.getInstance(context);
    }

    public static boolean hasData(Context context) {
        try {
            logger.info("START");
            DbHelper dbHelper = getDbHelper(context);

            VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
            return queryManager.hasRecords();
        } finally {
            logger.info("END");
        }
    }

    /**
     * Hands back whatever record getLatestVoiceFile selects, as a ServerSettings.
     */
    public static ServerSettings getLatestRecord(Context context) {
        try {
            logger.info("START");
            DbHelper dbHelper = getDbHelper(context);

            VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
            return queryManager.getLatestVoiceFile();
        } finally {
            logger.info("END");
        }
    }

    /**
     * Reports whether a matching record whose message is already downloaded exists. It writes
     * nothing.
     */
    public static boolean existsVoiceRecord(Context context, String phoneNumberLocal, String recordDate, String channelNo) {
        try {
            logger.info("START");
            DbHelper dbHelper = getDbHelper(context);

            VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
            return queryManager.hasRecordWithMessage(phoneNumberLocal, recordDate, channelNo);
        } finally {
            logger.info("END");
        }
    }

    /**
     * Works as an upsert keyed by local number, record date and channel. The existence check and
     * the write share one transaction, so they commit or roll back together. Both paths pass the
     * speech-to-text setting as it is read at call time.
     */
    public static void saveRecord(Context context, String phoneNumberLocal, String recordDate, String channelNo, String uid, String filePath) {
        try {
            logger.info("START");
            DbHelper dbHelper = getDbHelper(context);

            VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
            try {
                queryManager.beginTransaction();
                if (queryManager.hasRecord(phoneNumberLocal, recordDate, channelNo)) {
                    queryManager.updateRecord(phoneNumberLocal, recordDate, channelNo, uid, filePath, DownloadModeUtil.isSpeechToTextEnabled(context));
                } else {
                    queryManager.insertRecord(phoneNumberLocal, recordDate, channelNo, uid, filePath, DownloadModeUtil.isSpeechToTextEnabled(context));
                }
                queryManager.setTransactionSuccessful();
            } finally {
                queryManager.endTransaction();
            }
        } finally {
            logger.info("END");
        }
    }

    /**
     * Returns true when countRecordsByPath finds at least one record for the directory from
     * StorageDirUtil.getSdDirPath. The count is logged before the comparison.
     */
    public static boolean existsDataMigration(Context context) {
        try {
            logger.info("existDataMigration START");
            DbHelper dbHelper = getDbHelper(context);

            VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
            int countResult = queryManager.countRecordsByPath(StorageDirUtil.getSdDirPath(context));
            logger.info("DataMigration cnt = " + countResult);
            return countResult > 0;
        } finally {
            logger.info("existDataMigration END");
        }
    }

    /**
     * Uses the same path argument as existsDataMigration, so a caller can check first and then
     * fetch the list.
     */
    public static List getDataMigrationList(Context context) {
        try {
            logger.info("getDataMigration START");
            DbHelper dbHelper = getDbHelper(context);

            VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
            return queryManager.getRecordsByPath(StorageDirUtil.getSdDirPath(context));
        } finally {
            logger.info("getDataMigration END");
        }
    }

    /**
     * The query manager is built outside the try. If opening the database fails, no transaction is
     * begun and the END log is skipped. Otherwise END is logged before endTransaction commits.
     */
    public static void updateFilePathAfterMigration(Context context, long dataId, String newFilePath) {
        DbHelper dbHelper = getDbHelper(context);

        VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
        try {
            logger.info("updateFilePathAfterDataMigration START");
            queryManager.beginTransaction();
            // The count returned by updateFilePath is only logged, not passed back to the caller.
            int cnt = queryManager.updateFilePath(dataId, newFilePath);
            logger.info("updateFilePathAfterDataMigration cnt = " + cnt);
            queryManager.setTransactionSuccessful();
        } finally {
            logger.info("updateFilePathAfterDataMigration END");
            queryManager.endTransaction();
        }
    }

    /**
     * Returns how many records resetGetVoiceRequest reset, inside a transaction.
     */
    public static int resetGetVoiceRequests(Context context) {
        try {
            logger.info("START");
            DbHelper dbHelper = getDbHelper(context);

            VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
            int countResult = 0;
            try {
                queryManager.beginTransaction();
                // If resetGetVoiceRequest throws, countResult stays 0. Because
                // setTransactionSuccessful is skipped, endTransaction rolls the transaction back.
                countResult = queryManager.resetGetVoiceRequest();
                queryManager.setTransactionSuccessful();
            } catch (Throwable e) {
                // failures are ignored; the count read so far is returned
            } finally {
                queryManager.endTransaction();
            }
            return countResult;
        } finally {
            logger.info("END");
        }
    }


    /**
     * Exceptions from clearPendingExtras are not caught here. They reach the caller after
     * endTransaction has rolled back.
     */
    public static int updateUnconverted(Context context) {
        try {
            logger.info("START");
            DbHelper dbHelper = getDbHelper(context);

            VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
            try {
                queryManager.beginTransaction();
                int cnt = queryManager.clearPendingExtras();
                logger.info("updateFromConvertingToUnconverted cnt = " + cnt);
                queryManager.setTransactionSuccessful();
                // The return sits inside the try, so endTransaction and then the END log run
                // before the caller receives cnt. The commit happens because success was marked
                // just before.
                return cnt;
            } finally {
                queryManager.endTransaction();
            }
        } finally {
            logger.info("END");
        }
    }

    /**
     * Writes speechToTextFlag and messageText for one record through updateExtras, and returns the
     * count that call reports.
     */
    public static int updateSpeechToText(Context context, long dataId, String speechToTextFlag, String messageText) {
        try {
            logger.info("START");
            DbHelper dbHelper = getDbHelper(context);

            VoiceDataQueryManager queryManager = new VoiceDataQueryManager(dbHelper);
            try {
                queryManager.beginTransaction();
                int cnt = queryManager.updateExtras(dataId, speechToTextFlag, messageText);
                logger.info("updateSpeechToText cnt = " + cnt);
                queryManager.setTransactionSuccessful();
                return cnt;
            } finally {
                queryManager.endTransaction();
            }
        } finally {
            logger.info("END");
        }
    }

}
