/*
 * Holds the values of one speech-to-text job and a small state machine that decides whether
 * another job should follow. Callers set the id, file path, flag and voice time through setters.
 * setSpeechToTextTaskKind decides whether a task may start, and setTaskStatus takes a task's
 * result, clears the per-job values and picks the next state from DbManager.hasData and any
 * request queued while busy. The error methods write the record's flag through
 * DbManager.updateSpeechToText and show notification 7 when the job flag is "2". nowState and
 * nextState are written only inside synchronized methods.
 */
package jp.norvemex.mb.amcn.stt;

import app.log.Logger;
import app.log.LoggerFactory;

import R.DbManager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.util.NotificationHelper;

import app.network.SpeechResultCode;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

import jp.norvemex.mb.amcn.AppBean;

public class SpeechToTextManager
{
    /** 音声をテキスト化処理を行うかフラグ：実行しない */
    static final int NOT_EXECUTE = 0;

    /** 音声をテキスト化処理を行うかフラグ：実行(キック、キュー登録) */
    static final int EXECUTE = 1;

    /** 音声をテキスト化処理を行うかフラグ：Intentから渡されるキー */
    public static final String SPEECH_TO_TEXT_PROCESS_KIND = "speechToTextProcessKind";

    /** タスク登録なし */
    private static final int TASK_NON_CREATE = 0;

    /** タスク登録あり */
    public static final int TASK_CREATE = 1;

    /** 実行: キック・キュー登録 */
    public static final int KIND_SPEECH_TO_TEXT = 0;

    /** 実行：キュー登録 */
    public static final int KIND_SPEECH_TO_TEXT_INITIALIZE = 1;

    /** 状態：タスク未生成状態 */
    private static final int NOT_RUNNING = 0;

    /** 状態：実行中状態 */
    private static final int RUNNING = 1;

    /** 状態：待機中状態 */
    private static final int RUNNING_STANDBY = 2;

    private Context mContext;
    private Intent mIntent = null;
    /**
     * Only NOT_RUNNING and RUNNING are ever assigned here; RUNNING_STANDBY is held only in
     * nextState.
     */
    private int nowState = NOT_RUNNING;
    /**
     * Becomes RUNNING_STANDBY when a KIND_SPEECH_TO_TEXT request arrives during a run.
     * setTaskStatus reads it and resets it to NOT_RUNNING on every path, so at most one waiting
     * request is remembered.
     */
    private int nextState = NOT_RUNNING;
    /**
     * -1 means no record. The error handlers pass this field to DbManager, so they must run before
     * setTaskStatus or init, whose initParam call sets it back to -1.
     */
    private long mId = -1;
    private String mFilePath = null;
    private Logger logger =
            LoggerFactory.getLogger(SpeechToTextManager.class, "SpeechToTextManager");
    /**
     * Compared with "2" to decide whether a notification is shown; null after initParam.
     */
    private String mSpeechToTextFlag = null;
    /**
     * -1 until setSpeechToTextTaskKind starts a task. Neither initParam nor init resets it, so it
     * keeps the kind of the last started task.
     */
    private int mProcessKind = -1;
    private long mVoiceTime = -1;

    private ScheduledFuture<SpeechResultCode> mFuture = null;
    /**
     * Zero-length array used only as a monitor. setSpeechToTextTaskKind and setTaskStatus take it
     * inside the instance lock, so both acquire this first and LOCK second.
     */
    private final byte[] LOCK = new byte[0];

    /** WAVファイルサイズ */
    private int mWAVFileSize = -1;

    private AppBean mAppBean;

    /**
     * 音声テキスト変換バックグランド処理管理コンストラクタ
     * @param context_      コンテキスト
     * @param appBean_      アプリケーションデータ
     */
    public SpeechToTextManager(Context context_, AppBean appBean_)
    {
        mContext = context_;
        mAppBean = appBean_;
    }

    /**
     * パラメータ初期化処理
     */
    private void initParam()
    {
        // Clears only the per-job values. The file path, WAV size and process kind survive, and
        // clearFileSize resets the first two.
        mFuture = null;
        setId(-1);
        setSpeechToTextFlag(null);
        setVoiceTime(-1);
    }

    /**
     * 音声をテキスト化フラグ設定処理
     * @param processKind 音声テキスト化フラグ
     */
    private void setProcessKind(int processKind)
    {
        mProcessKind = processKind;
    }

    /**
     * 次回実行処理確認
     * @return int 次回実行有無
     */
    synchronized int checkNextStt()
    {
        try
        {
            logger.debug("checkNextSTT START");
            // nowState is never RUNNING_STANDBY, so the answer is EXECUTE (1) while a task runs
            // and NOT_EXECUTE (0) otherwise.
            if (nowState == RUNNING)
            {
                return EXECUTE;
            }
            else
            {
                return NOT_EXECUTE;
            }
        }
        finally
        {
            logger.debug("checkNextSTT END");
        }
    }

    /**
     * WAVファイルFILE_PATH、サイズの初期化
     */
    public void clearFileSize()
    {
        setFilePath(null);
        setWAVFileSize(-1);
    }

    /**
     * AMRファイルサイズ取得
     * @return AMRファイルサイズ
     */
    public long getAMRFileSize()
    {
        // isEmpty covers both null and "". A missing path or missing file gives -1, while an
        // existing empty file gives 0, so callers can tell them apart.
        if (TextUtils.isEmpty(mFilePath))
        {
            return -1;
        }

        File file = new File(mFilePath);
        if (!file.exists())
        {
            return -1;
        }

        return file.length();
    }

    /**
     * アプリケーションデータ取得処理
     * @return アプリケーションデータ
     */
    public AppBean getAppBean()
    {
        return mAppBean;
    }

    /**
     * AMRファイルのファイルパス取得処理
     * @return ファイルパス
     */
    public String getFilePath()
    {
        return mFilePath;
    }

    /**
     * ID取得処理
     * @return ID
     */
    public long getId()
    {
        return mId;
    }

    /**
     * Intent取得処理
     * @return Intent
     */
    public Intent getIntent()
    {
        return mIntent;
    }

    /**
     * 現在処理状態取得
     * @return int 現在処理状態
     */
    public int getNowState()
    {
        return nowState;
    }

    /**
     * 音声をテキスト化フラグ取得
     * @return 音声をテキスト化フラグ
     */
    int getProcessKind()
    {
        return mProcessKind;
    }

    /**
     * 音声をテキスト化フラグの状態取得処理
     * @return 音声をテキスト化フラグ
     */
    public String getSpeechToTextFlag()
    {
        return mSpeechToTextFlag;
    }

    /**
     * 音声ファイルの分数取得処理
     * @return 音声ファイルの分数
     */
    long getVoiceTime()
    {
        return mVoiceTime;
    }

    /**
     * WAVファイルサイズ取得
     * @return WAVファイルサイズ
     */
    public int getWAVFileSize()
    {
        return mWAVFileSize;
    }

    /**
     * 初期化処理
     */
    synchronized void init()
    {
        // Forces both states to NOT_RUNNING without checking the current state, which drops any
        // queued standby request.
        nowState = NOT_RUNNING;
        nextState = NOT_RUNNING;
        initParam();
    }

    /**
     * リトライ回数エラー制御1
     */
    public void loopLimitErrorControl()
    {
        logger.debug("loopLimitErrorControl START");
        // Unlike the other error handlers, this one leaves the database record unchanged.
        if ("2".equals(mSpeechToTextFlag))
        {
            NotificationHelper.showNotify(mContext, 7);
        }
    }

    /**
     * その他エラー制御
     * @param fileDelete_ テキスト化フラグを"4"に更新する場合：true、更新しない場合：false
     */
    public void otherErrorControl(boolean fileDelete_)
    {
        logger.debug("otherErrorControl START");
        // true writes flag "4" and false writes null; the text argument is null either way.
        if (fileDelete_)
        {
            DbManager.updateSpeechToText(mContext, mId, "4", null);
        }
        else
        {
            DbManager.updateSpeechToText(mContext, mId, null, null);
        }
        if ("2".equals(mSpeechToTextFlag))
        {
            NotificationHelper.showNotify(mContext, 7);
        }
    }

    /**
     * 録音ファイルのファイルパス設定処理
     * @param filePath ファイルパス
     */
    public void setFilePath(String filePath)
    {
        mFilePath = filePath;
    }

    /**
     * ID設定処理
     * @param id ID
     */
    public void setId(long id)
    {
        mId = id;
    }

    /**
     * Intent設定処理
     */
    public void setIntent(Intent intent)
    {
        mIntent = intent;
    };

    /**
     * ScheduledFuture設定処理
     * @param future ScheduledFuture
     */
    synchronized void setScheduledFuture(ScheduledFuture<SpeechResultCode> future)
    {
        // Stored under the instance lock; initParam clears it again.
        mFuture = future;
    }

    /**
     * 音声をテキスト化フラグ設定処理
     * @param speechToTextFlag 音声をテキスト化フラグ
     */
    void setSpeechToTextFlag(String speechToTextFlag)
    {
        mSpeechToTextFlag = speechToTextFlag;
    }

    /**
     * 音声テキスト化タスク開始状態設定処理
     * @param  processKind setProcessKind
     * @return int TASK_CREATE：状態設定を行った、NOT_RUNNING：状態設定未了
     */
    public synchronized int setSpeechToTextTaskKind(int processKind)
    {
        synchronized (LOCK)
        {
            try
            {
                logger.debug("START");
                logger.debug("nowState=" + nowState);
                // While busy, a KIND_SPEECH_TO_TEXT request is queued as a standby and a
                // KIND_SPEECH_TO_TEXT_INITIALIZE request is dropped. Example: three
                // KIND_SPEECH_TO_TEXT calls during one run all set the same nextState, so only one
                // follow-up is remembered.
                if (nowState == RUNNING)
                {
                    if (processKind == KIND_SPEECH_TO_TEXT)
                    {
                        nextState = RUNNING_STANDBY;
                    }
                    // Returns 0 here and 1 below, the same values as TASK_NON_CREATE and
                    // TASK_CREATE.
                    return NOT_RUNNING;
                }
                // The kind is recorded only when a task actually starts, never for a queued or
                // dropped request.
                setProcessKind(processKind);
                nowState = RUNNING;
                return RUNNING;
            }
            finally
            {
                logger.debug("END");
            }
        }
    }

    /**
     * 音声テキスト化タスクステータス設定処理
     * @param status タスクのステータス
     * @return RUNNING：次のタスクを実行する、NOT_RUNNING：実行しない
     */
    synchronized int setTaskStatus(SpeechResultCode status)
    {
        synchronized (LOCK)
        {
            try
            {
                logger.debug("START");
                logger.debug("status = " + status);
                logger.debug("nowState = " + nowState);
                logger.debug("nextState = " + nextState);
                // Runs before the decision, so the finished job's id, flag, voice time and future
                // are cleared on every return path.
                initParam();
                // Trace: no data with a standby queued gives RUNNING once, after which nextState
                // is NOT_RUNNING. No data and no standby gives NOT_RUNNING. Data still present
                // gives RUNNING whatever nextState held.
                if (!DbManager.hasData(mContext))
                {
                    if (nextState == RUNNING_STANDBY)
                    {
                        nowState = RUNNING;
                        nextState = NOT_RUNNING;
                        return RUNNING;
                    }
                    else
                    {
                        nowState = NOT_RUNNING;
                        nextState = NOT_RUNNING;
                        return NOT_RUNNING;
                    }
                }
                nowState = RUNNING;
                nextState = NOT_RUNNING;
                return RUNNING;
            }
            finally
            {
                logger.debug("after nowState = " + nowState);
                logger.debug("after nextState = " + nextState);
                logger.debug("END");
            }
        }
    }

    /**
     * 音声ファイルの分数設定処理
     * @param voiceTime 音声ファイルの分数
     */
    void setVoiceTime(long voiceTime)
    {
        mVoiceTime = voiceTime;
    }

    /**
     * WAVファイルサイズ設定
     * @param size WAVファイルサイズ
     */
    public void setWAVFileSize(int size)
    {
        logger.debug("save wave size = " + size);
        mWAVFileSize = size;
    }

    /**
     * 音声テキスト化例外制御処理
     * @param ste STTException例外
     */
    public void sttExceptionControl(STTException ste)
    {
        logger.debug("sttExceptionControl START");
        // Codes for WAV conversion failure, zero WAV size, impossible conversion and low
        // confidence write flag "4". Unconverted, HTTP status, network and JSON errors write null.
        // Any other code leaves the record unchanged.
        SpeechResultCode resultCode = ste.getTaskstatus();

        if (SpeechResultCode.RESULT_WAV_CONVERT_ERROR.equals(resultCode))
        {
            // WAVへの変換に失敗した場合
            DbManager.updateSpeechToText(mContext, mId, "4", null);
        }
        else if (SpeechResultCode.RESULT_WAV_FILE_SIZE_ZERO_ERROR.equals(resultCode))
        {
            // WAVファイルのサイズが0の場合
            DbManager.updateSpeechToText(mContext, mId, "4", null);
            // Recording 0 here separates an empty WAV from the -1 of an unknown size.
            setWAVFileSize(0);
        }
        else if (SpeechResultCode.RESULT_SPEECH_TO_TEXT_CONVERT_TO_UNCONVERTED_ERROR.equals(resultCode))
        {
            // 変換処理で、未変換の場合
            DbManager.updateSpeechToText(mContext, mId, null, null);
        }
        else if (SpeechResultCode.RESULT_SPEECH_TO_TEXT_CONVERT_TO_IMPOSSIBLE_CONVERSION_ERROR
                .equals(resultCode))
        {
            // 変換処理で、変換不可能になった場合
            DbManager.updateSpeechToText(mContext, mId, "4", null);
        }
        else if (SpeechResultCode.RESULT_SPEECH_TO_TEXT_HTTP_STATUS_ERROR.equals(resultCode))
        {
            // サーバからのレスポースコードがエラーの場合
            DbManager.updateSpeechToText(mContext, mId, null, null);
        }
        else if (SpeechResultCode.RESULT_SPEECH_TO_TEXT_NETWORK_ERROR.equals(resultCode))
        {
            // サーバとの通信エラーの場合
            DbManager.updateSpeechToText(mContext, mId, null, null);
        }
        else if (SpeechResultCode.RESULT_SPEECH_TO_TEXT_ANALYZE_JSON_ERROR.equals(resultCode))
        {
            // サーバからのレスポンス解析時
            DbManager.updateSpeechToText(mContext, mId, null, null);
        }
        else if (SpeechResultCode.RESULT_SPEECH_TO_TEXT_LOW_CONFIDENCE_ERROR.equals(resultCode))
        {
            // 結果スコアが低い場合
            DbManager.updateSpeechToText(mContext, mId, "4", null);
        }

        // Reached for every result code, matched or not, after any database write.
        if ("2".equals(mSpeechToTextFlag))
        {
            NotificationHelper.showNotify(mContext, 7);
        }
    }
}
