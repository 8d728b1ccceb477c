/*
 * Runs one speech-to-text session on a background thread, holding a partial wake lock from
 * construction until run finishes and then stopping the service whose Intent the manager holds.
 * run picks the path from the manager's process kind. Zero loops over pending items; any other
 * value first resets unconverted records and, if the manager then reports work, posts a status
 * notification and enters the same loop. Each item is converted by scheduling a SpeechToTextTask
 * on the shared SpeechToTextThreadPool and blocking on its future, which is stored on the manager
 * for cancellation. Each result goes back to the manager through setTaskStatus, which decides
 * whether another item follows, up to the configured STT_REQUEST_MAX count.
 */
package jp.norvemex.mb.amcn.stt;

import app.config.ResourceConfig;

import app.log.LoggerFactory;
import app.log.Logger;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.util.NotificationHelper;

import app.network.SpeechResultCode;

import app.model.ServerSettings;

import R.DbManager;

import jp.norvemex.mb.amcn.R;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;

/**
 * 音声文字変換タスクのThreadを制御するクラス.
 *
 */
public class SpeechToTextControlTask implements Runnable {
    // ログ.
    private Logger logger = LoggerFactory.getLogger(SpeechToTextControlTask.class, "SpeechToTextControlTask");

    /** 変換処理の必要データ群. */
    private SpeechToTextManager mSpeechToTextManager = null;

    /** Context. */
    private Context mContext = null;

    /** スリープ抑制. */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * コンストラクタ.
     *
     * @param context
     *          Context
     * @param Manager
     *          SpeechToTextManager
     */
    @SuppressLint("WakelockTimeout")
    public SpeechToTextControlTask(final Context context,
            final SpeechToTextManager Manager) {
        // The lock is acquired with no timeout and is released in run's finally block, so run must
        // be called on every task that is constructed.
        try {
            logger.debug("START");
            mSpeechToTextManager = Manager;
            mContext = context;

            logger.debug("Power WakeLock Set");
            // スリープの抑制.
            PowerManager powerManager = (PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);
            // If the power service is unavailable, no lock is taken and wakeLock stays null, which
            // run checks before releasing.
            if (powerManager != null) {
                // WakeLockの生成
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        SpeechToTextControlTask.class.getName());
                // WakeLockの有効化
                wakeLock.acquire();
            }
        } finally {
            logger.debug("END");
        }
    }

    /**
     * 音声文字変換処理実行を行う.
     *
     * @return 結果コード
     */
    private SpeechResultCode execute() {
        // Blocks the calling thread until the task finishes. Cancellation, interruption and task
        // failure each call otherErrorControl(false) and return RESULT_CONNECTION_CANCEL,
        // RESULT_INTERRUPTED and RESULT_ERROR in that order.
        SpeechResultCode result = null;

        try {
            logger.debug("START");
            ScheduledFuture<SpeechResultCode> future = null;

            // A new task is made for each item and scheduled with zero delay. Its future is stored
            // on the manager before waiting, so it can be cancelled while this thread blocks.
            SpeechToTextTask task = new SpeechToTextTask(mContext, mSpeechToTextManager);

            // スケジュール実行.
            future = SpeechToTextThreadPool.getInstance().schedule(task, 0);
            // SpeechToTextManagerにthreadCancel用にfutureを保持.
            mSpeechToTextManager.setScheduledFuture(future);
            // 処理結果が返ってくるまで待機.
            result = future.get();
        } catch (CancellationException e) {
            logger.error(e.toString());
            // キャンセル時処理.
            mSpeechToTextManager.otherErrorControl(false);
            // 処理結果にキャンセルを返す.
            return SpeechResultCode.RESULT_CONNECTION_CANCEL;
        } catch (InterruptedException e) {
            logger.error(e.toString());
            // 別処理終了待機中の割り込み(キャンセル)発生時の処理.
            mSpeechToTextManager.otherErrorControl(false);
            // 処理結果に中断を返す.
            return SpeechResultCode.RESULT_INTERRUPTED;
        } catch (ExecutionException e) {
            logger.error(e.toString());
            // 起動・実行系内部エラー発生時の処理.
            mSpeechToTextManager.otherErrorControl(false);
            // 処理結果にエラーを返す.
            return SpeechResultCode.RESULT_ERROR;
        } finally {
            // On the exception paths the logged result is still null, because the returned code is
            // never assigned to result.
            logger.debug("status=" + result);
            logger.debug("END");
        }
        return result;
    }

    /**
     * 音声文字変換処理を行う.
     */
    private void processSpeechToText() {
        // checkNextStt returns a nonzero value while work remains. Each pass loads the latest
        // ServerSettings record, copies its id, path and flag into the manager, converts it and
        // broadcasts a list update for that id.
        logger.debug("processSpeechToText START");
        // 成功結果を格納.
        SpeechResultCode status = null;
        ResourceConfig resourceConfig;
        try {
            resourceConfig = ResourceConfig.getInstance();
            int res;

            // 次の音声文字変換対象確認.
            res = mSpeechToTextManager.checkNextStt();
            logger.debug("first check=" + res);

            // 繰り返し回数格納.
            int count = 1;

            // 次の音声文字変換対象があれば音声文字変換処理.
            while (res != 0) {
                // status is reset on each pass so that a previous item's result is never fed back
                // again.
                status = null;
                ServerSettings serverSettings = DbManager.getLatestRecord(mContext);
                if (serverSettings != null) {
                    // 次の音声文字変換対象のID、ファイルパスを取得し、SpeechToTextManagerに保持.
                    mSpeechToTextManager.setId(serverSettings.getId());
                    mSpeechToTextManager.setFilePath(serverSettings.getFilePath());
                    mSpeechToTextManager.setSpeechToTextFlag(serverSettings.getSpeechToTextFlag());
                    // 音声文字変換処理を行う.
                    status = execute();

                    Intent intent = new Intent();
                    intent.setAction("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.UPDATE_MESSAGE_TEXT_CHANGE");
                    intent.putExtra("key_id",
                            mSpeechToTextManager.getId());
                    mContext.sendBroadcast(intent);
                } else {
                    // With no record, the no-data result is given to setTaskStatus instead of
                    // converting anything.
                    status = SpeechResultCode.RESULT_SPEECH_TO_TEXT_NO_DATA;
                }
                logger.debug("status=" + status);
                // Per-item file sizes are cleared so the next item starts from zero.
                mSpeechToTextManager.clearFileSize();

                // 音声文字変換処理回数カウントを行う.
                count += 1;
                // 音声文字変換処理の回数が規定回数に達した場合は処理を終了する.
                if (count > resourceConfig.getInt(mContext, R.integer.STT_REQUEST_MAX) &&
                        DbManager.hasData(mContext) &&
                        serverSettings != null) {
                    // count starts at 1 and rises after each item, so with STT_REQUEST_MAX set to
                    // 5 this branch runs after the fifth item, and only while the database still
                    // has data and this pass found a record. It resets unconverted records,
                    // re-initializes the manager and returns without calling setTaskStatus.
                    int hit = DbManager.updateUnconverted(mContext);
                    if (hit > 0) {
                        Intent intent = new Intent();
                        intent.setAction(
                            "jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.ACTION_INITIALIZE_SPEECH_TO_TEXT_FLA");
                        mContext.sendBroadcast(intent);
                    }
                    mSpeechToTextManager.loopLimitErrorControl();
                    mSpeechToTextManager.init();
                    return;
                }

                // 結果に従った処理を行い、次の音声文字変換対象があるか確認する.
                res = mSpeechToTextManager.setTaskStatus(status);
                // setTaskStatus both handles the result and returns the value that decides whether
                // the loop goes on.
                logger.debug("next check=" + res);
            }
        } finally {
            logger.debug("processSpeechToText END");
        }
        return;
    }

    /**
     * 音声文字変換処理準備処理を行う.
     */
    private void processSpeechToTextInitialize() {
        // Resets unconverted records and broadcasts a list refresh only when at least one row
        // changed, then reports initialize-success to the manager.
        try {
            logger.debug("processSpeechToTextInitialize START");

            int hit;
            hit = DbManager.updateUnconverted(mContext);
            if (hit > 0) {
                // インテントを作成して一覧アップデートレシーバーにブロードキャスト発行.
                // 一覧を更新.
                Intent intent = new Intent();
                intent.setAction("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.ACTION_INITIALIZE_SPEECH_TO_TEXT_FLA");
                mContext.sendBroadcast(intent);
            }
            // 処理結果により発行するキーを取得.
            int res = mSpeechToTextManager.setTaskStatus(
                    SpeechResultCode.RESULT_INITIALIZE_SPEECH_TO_TEXT_SUCCESS);
            logger.debug("next check=" + res);
            // Only a returned value of 1 posts the notification and starts conversion; any other
            // value ends without processing.
            if (res == 1) {
                NotificationManager notificationManager
                                    = (NotificationManager) mContext.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    Notification note = null;
                    note = NotificationHelper.buildStatusNotification(
                            mContext,
                            8,
                            0);
                    notificationManager.notify(8, note);
                }
                // 通知後に音声認識するか確認.
                processSpeechToText();
            }
        } finally {
            logger.debug("processSpeechToTextInitialize END");
        }
        return;
    }

    /**
     * 音声文字変換処理Threadを制御する.
     */
    @Override
    public void run() {
        // The finally block runs on every path, including exceptions from either branch, so the
        // wake lock is released and the service stopped after each run.
        try {
            logger.debug("START");
            int eventKey = mSpeechToTextManager.getProcessKind();
            if (eventKey == 0) {
                // 音声文字変換処理を行う.
                processSpeechToText();
            } else {
                // 音声文字変換準備処理を行う.
                processSpeechToTextInitialize();
            }
        } finally {
            //スリープ抑制の解除
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                logger.debug("Power WakeLock Release");
            }

            //サービス終了.
            logger.debug("Stop SpeechToTextService.");
            // Stops the service through the Intent held by the manager, so the manager must have
            // been given it before this task runs.
            mContext.stopService(mSpeechToTextManager.getIntent());
            logger.debug("END");
        }
    }
}
