/*
 * Moves previously downloaded voice files from a fixed directory under external storage to the
 * location given by each record's stored path, then rewrites that record's path in the database.
 * migrateData runs this loop on a new thread and reports through a MigrationCallback after a
 * minimum delay. migrateOnUpdate runs the same steps on the caller's thread and returns the
 * result. The volatile state field is shared by the worker thread, cancel, isCancelled and
 * isExecuting. Both loops raise or clear a migration counter in AppUtils depending on the outcome.
 */
package app.util;

import android.content.Context;
import android.os.Environment;

import app.config.ConfigAccess;
import app.config.ResourceConfig;
import R.DbManager;
import app.log.Logger;
import app.log.LoggerFactory;
import app.model.ServerSettings;
import app.telephony.ui.AppUtils;

import java.io.File;
import java.util.List;

import jp.norvemex.mb.amcn.R;

/**
 * データマイグレーションユーティリティクラスです。
 */
public abstract class DataMigrationUtil {

    /** ログ出力用. */
    private static Logger log = LoggerFactory.getLogger(DataMigrationUtil.class, "DataMigrationUtil");

    /** マイグレーション実行状態. */
    private static volatile MigrationState state = MigrationState.NOT_EXEC;

    /** データマイグレーション実行状態. */
    public enum MigrationState {

        /** マイグレーション未実行. */
        NOT_EXEC(0),

        /** マイグレーション実行中. */
        EXEC(1),

        /** キャンセル. */
        CANCEL(2),
        ;

        /**
         * コンストラクタ.
         *
         * @param value 値
         */
        MigrationState(int value) {
            this.value = value;
        }

        /** 値. */
        private int value;

    }

    /**
     * マイグレーション処理をキャンセルします。
     */
    public static void cancel() {
        // Only sets the flag, which the worker reads on any thread because the field is volatile.
        // The worker sees it only after a file it actually moves or fails to move, since records
        // with no old file continue before the check. A cancelled run never calls the callback.
        state = MigrationState.CANCEL;
    }

    /**
     * データマイグレーション処理を行います。
     * <p>
     * ダウンロード済みの音声データのマイグレーションを行います。
     *
     * @param context コンテキスト
     * @param callback コールバック
     */
    public static void migrateData(final Context context, MigrationCallback callback) {
        // The finally logs END as soon as the thread starts, not when migration finishes; the
        // target list is read on the caller's thread before that.
        try {
            log.debug("dataMigration　START");
            // EXEC is set before the worker starts, so isExecuting is true from here until the
            // worker ends without a cancel.
            state = MigrationState.EXEC;

            // データマイグレーション対象リストを取得します。
            final List<ServerSettings> migrationList = DbManager.getDataMigrationList(context);
            // All file moves, database updates and callback calls happen on this new thread, so
            // callbacks arrive off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppUtils appUtils = AppUtils.getInstance();

                    // リスト回す。
                    boolean cancelled = false;
                    // executed holds the result of the most recent failed move, through
                    // moveAndRecord. Successful moves and skipped records leave it unchanged, and
                    // an empty list leaves it true. cancelled marks any early stop, whether from a
                    // storage check or from cancel.
                    boolean executed = true;
                    for (ServerSettings serverSettings : migrationList) {
                        // SDカードのマウントチェックします。
                        if (!SdCardUtil.isSdMounted()) {
                            // An unmounted card ends the whole run with a failure callback. The
                            // counter is neither raised nor cleared, because cancelled is set.
                            log.debug("Storage no mounted");
                            notifyAfterDelay(context, false, callback);
                            cancelled = true;
                            break;
                        }

                        String sdcardDir = ConfigAccess.getInstance(context).getString("sdcardAppDirName", null);
                        String dataVoiceDir = ConfigAccess.getInstance(context).getString("voiceDataDirName", null);
                        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // The old directory is the external storage root, then the app directory
                        // name, then the voice directory name from ConfigAccess; for example "/r",
                        // "a" and "b" give "/r/a/b".
                        String before_voiceStoreDir = externalStorage + File.separator + sdcardDir + File.separator + dataVoiceDir;

                        // The last segment of the stored file path names the file in the old
                        // directory, and the whole value resolves the new location.
                        String filename = FileUtil.getFileName(serverSettings.getFilePath());
                        String after_voiceStoreDir = StorageDirUtil.getDownloadFile(context, serverSettings.getFilePath()).getAbsolutePath();

                        // getFileName keeps the leading separator, so a stored path "/x/y/v.amr"
                        // yields "/v.amr", and File(parent, child) joins it with the parent as
                        // "/r/a/b/v.amr".
                        File oldFile = new File(before_voiceStoreDir, filename);

                        // マイグレーション対象ファイルがなければ移行後のパスでマイグレーション処理済みとします。
                        if (!FileUtil.exists(oldFile.getAbsolutePath())) {
                            // A record whose old file is missing is treated as already migrated.
                            // Its path is rewritten to the new location, and the space check, the
                            // move and the cancel check are all skipped.
                            log.debug("Not exist file = " + oldFile.getAbsolutePath());
                            // 移行後のパスでデータベースを更新する。
                            DbManager.updateFilePathAfterMigration(context, serverSettings.getId(), after_voiceStoreDir);
                            continue;
                        } else {
                            log.debug("exist file = " + oldFile.getAbsolutePath());
                        }

                        // This resolves to the same file as after_voiceStoreDir and is the target
                        // of the move.
                        File newFile = StorageDirUtil.getDownloadFile(context, serverSettings.getFilePath());

                        // 空き容量を確認します。
                        if (!SdCardUtil.hasEnoughSpace(context, oldFile.length())) {
                            // Space is checked per file against that file's length only. Failing
                            // the check ends the run with a failure callback, just as an unmounted
                            // card does.
                            log.debug("Storage no capacity.");
                            notifyAfterDelay(context, false, callback);
                            cancelled = true;
                            break;
                        }

                        // ファイルを移動します。
                        if (FileUtil.moveFile(oldFile, newFile, true)) {
                            // データベースを更新する。
                            DbManager.updateFilePathAfterMigration(context, serverSettings.getId(), newFile.getAbsolutePath());
                            // The database path is rewritten only after the move reports success.
                            log.debug("Data Migration Success file = " + oldFile.getAbsolutePath());
                        } else {
                            // 移動に失敗した場合も処理を継続する。
                            executed = moveAndRecord(context, serverSettings.getId(), newFile, oldFile);
                        }

                        // キャンセルが呼ばれた場合は、残りの処理を実施しない
                        if (isCancelled()) {
                            log.debug("Data Migration is Cancel.");
                            cancelled = true;
                            break;
                        }
                    }

                    // キャンセルされていない場合、結果に応じて状態を更新して通知する
                    if (!isCancelled() && !cancelled) {
                        // 結果に応じて移行状態を保存する。
                        if (!executed) {
                            // When the last failed move was not covered by the limit, the counter
                            // is raised and failure is reported. Otherwise the counter is cleared
                            // and success is reported, in both cases after notifyAfterDelay's
                            // wait.
                            appUtils.incrementMigrationCount(context);
                        } else {
                            appUtils.clearMigrationCount(context);
                        }
                        notifyAfterDelay(context, executed, callback);
                    }

                    // The run is over; a cancel stays recorded.
                    if (!isCancelled()) {
                        // A storage failure also resets the state here, since it sets only the
                        // local cancelled flag and not the shared state.
                        state = MigrationState.NOT_EXEC;
                    }

                }
            }).start();
        } finally {
            log.debug("dataMigration　END");
        }
    }

    /**
     * アプリケーション更新時のデータマイグレーション処理を行います。
     * <p>
     * ダウンロード済みの音声データのマイグレーションを行います。
     *
     * @param context コンテキスト
     *
     * @return データ移行の実行結果 (true:成功、false:失敗)
     */
    public static boolean migrateOnUpdate(Context context) {
        // Runs the same per-record steps as migrateData, but synchronously, with no cancel check
        // and no callback delay. It sets AppUtils's saved running flag before reading the list.
        try {
            log.debug("dataMigrationWhenApplicationUpdate　START");
            boolean isExecuted = true;
            AppUtils appUtils = AppUtils.getInstance();
            appUtils.setSavedMigrationRunning(context, true);

            // データマイグレーション対象リストを取得します。
            List<ServerSettings> migrationList = DbManager.getDataMigrationList(context);
            // リスト回す。
            for (ServerSettings serverSettings : migrationList) {
                // SDカードのマウントチェックします。
                if (!SdCardUtil.isSdMounted()) {
                    log.debug("Storage no mounted");
                    // An unmounted card returns true at once, leaving the counter unchanged and
                    // the remaining records unprocessed.
                    return true;
                }

                String sdcardDir = ConfigAccess.getInstance(context).getString("sdcardAppDirName", null);
                String dataVoiceDir = ConfigAccess.getInstance(context).getString("voiceDataDirName", null);
                String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
                String before_voiceStoreDir = externalStorage + File.separator + sdcardDir + File.separator + dataVoiceDir;

                String filename = FileUtil.getFileName(serverSettings.getFilePath());
                String after_voiceStoreDir = StorageDirUtil.getDownloadFile(context, serverSettings.getFilePath()).getAbsolutePath();

                File oldFile = new File(before_voiceStoreDir, filename);


                // マイグレーション対象ファイルがなければ移行後のパスでマイグレーション処理済みとします。
                if (!FileUtil.exists(oldFile.getAbsolutePath())) {
                    log.debug("Not exist file = " + oldFile.getAbsolutePath());
                    // 移行後のパスでデータベースを更新する。
                    DbManager.updateFilePathAfterMigration(context, serverSettings.getId(), after_voiceStoreDir);
                    continue;
                } else {
                    log.debug("exist file = " + oldFile.getAbsolutePath());
                }

                File newFile = StorageDirUtil.getDownloadFile(context, serverSettings.getFilePath());

                // 空き容量を確認します。
                if (!SdCardUtil.hasEnoughSpace(context, oldFile.length())) {
                    log.debug("Storage no capacity.");
                    // Lack of space also returns true at once, with the same effect as an
                    // unmounted card.
                    return true;
                }

                // ファイルを移動します。
                if (FileUtil.moveFile(oldFile, newFile, true)) {
                    // データベースを更新する。
                    DbManager.updateFilePathAfterMigration(context, serverSettings.getId(), newFile.getAbsolutePath());
                    log.debug("Data Migration Success file = " + oldFile.getAbsolutePath());
                } else {
                    // 移動に失敗した場合も処理を継続する
                    isExecuted = moveAndRecord(context, serverSettings.getId(), newFile, oldFile);
                }
            }
            // 結果に応じて移行状態を保存する。
            if (!isExecuted) {
                // Only a run whose last failed move was not covered by the limit raises the
                // counter and returns false. Otherwise the counter is cleared and true is
                // returned, including for an empty list.
                appUtils.incrementMigrationCount(context);
                return isExecuted;
            }
            appUtils.clearMigrationCount(context);
            return isExecuted;
        } finally {
            log.debug("dataMigrationWhenApplicationUpdate　END");
        }
    }

    /**
     * ファイル移動失敗時の処理を実行します。
     * @param context コンテキスト
     * @param dataId データID
     * @param newFile 新しいファイル
     * @param oldFile 古いファイル
     * @return データ移行の実行結果 (true:成功、false:失敗)
     */
    private static boolean moveAndRecord(Context context, long dataId, File newFile, File oldFile) {
        // 上限に達している場合は、移行後のパスでデータベースを更新して成功扱いとする。
        AppUtils appUtils = AppUtils.getInstance();
        // When hasReachedLimit is true, the record is pointed at the new path even though the file
        // stayed in the old directory, and the failure counts as success. Otherwise nothing is
        // written and false is returned.
        if (appUtils.hasReachedLimit(context)) {
            // 移行後のパスを保存する
            DbManager.updateFilePathAfterMigration(context, dataId, newFile.getAbsolutePath());
            return true;
        } else {
            log.debug("Failed file move. path = " + oldFile.getAbsolutePath());
            return false;
        }
    }

    /**
     * マイグレーションのキャンセル状態を判断します。
     *
     * @return マイグレーション実行状態. (true: キャンセル、false: 未キャンセル)
     */
    public static boolean isCancelled() {
        return (state == MigrationState.CANCEL);
    }

    /**
     * マイグレーション実行中状態か判断します。
     *
     * @return マイグレーション実行の有無. (true: 実行中、false: 未実行)
     */
    public static boolean isExecuting() {
        // Only migrateData and its worker change state; migrateOnUpdate leaves it as it is.
        return (state == MigrationState.EXEC);
    }

    /**
     * データマイグレーション完了の通知および後始末処理を行います。
     * <p>
     * 最低保証時間だけスレッドをsleepさせます。
     *
     * @param context コンテキスト
     * @param success 成功/失敗
     * @param callback コールバック
     */
    private static void notifyAfterDelay(Context context, boolean success, MigrationCallback callback) {

        // 最低保証時間を取得する。
        ResourceConfig resourceConfig = ResourceConfig.getInstance();
        // The wait length in milliseconds comes from an integer resource and is read on every
        // call.
        long delayTime = resourceConfig.getInt(context, R.integer.data_migration_progressbar_empty_time);

        // 最低保証時間だけスレッドをsleepさせる。
        try {
            // Sleeps on the calling thread, which is the worker in migrateData, so even a fast run
            // delays its callback by this amount.
            Thread.sleep(delayTime);
        } catch (InterruptedException e) {
            // An interrupt only cuts the wait short; the callback still runs.
            e.printStackTrace();
        }

        if (success) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    /**
     * データマイグレーションコールバック.
     */
    public interface MigrationCallback {

        /**
         * 成功時処理.
         */
        public void onSuccess();

        /**
         * 失敗時処理.
         */
        public void onFailure();

    }

}
